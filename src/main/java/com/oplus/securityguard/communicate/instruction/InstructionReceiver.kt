/*
 * Accepts instruction broadcasts and hands them to DataParser in one of two formats, chosen by the
 * intent action. The newer action carries a local id and an instruction id as plain string extras.
 * Any other action carries an int type and a JSON string, which is unwrapped before it is parsed.
 */
package com.oplus.securityguard.communicate.instruction

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import app.prefs.DataParser
import org.json.JSONException
import org.json.JSONObject

/**
 * 接收来自外部系统的指令广播
 *
 */
class InstructionReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG: String = "InstructionReceiver"
    }

    private fun handleLocalInstruction(context: Context, intent: Intent) {
        val localId = intent.getStringExtra("localId")
        val instruction = intent.getStringExtra("instructionId")
        // Null and empty strings are both refused, so DataParser never receives a blank id.
        if (localId.isNullOrEmpty() || instruction.isNullOrEmpty()) {
            Log.w(TAG, "instruction is empty, refuse to handle")
            return
        }
        DataParser.handleEventProcessByLocalId(context, localId, instruction)
    }

    private fun handleJsonInstruction(context: Context, intent: Intent) {
        var type = 0
        var data: String? = null
        try {
            // A missing type extra reads as 0, which fails the check below and drops the
            // broadcast.
            type = intent.getIntExtra("type", 0)
            data = intent.getStringExtra("instruction")
        } catch (e: Exception) {
            Log.d(TAG, "onReceive:  intent is error ")
        }
        if (TextUtils.isEmpty(data)) {
            Log.w(TAG, "onReceive() data is empty !!!")
            return
        }
        // The outer extra and the JSON's own type field must both be 7. For example,
        // {"type":7,"id":12,"data":"x"} passes "x" and 12 on, while a missing id or type throws
        // JSONException, which is only logged.
        if (type == 7) {
            try {
                //interafce is strong type ,input data is string,so trans it to jsonobject
                val jsonObject = JSONObject(data!!)
                val dataType = jsonObject.getInt("type")
                val instructionId = jsonObject.getLong("id")
                if (dataType == 7) {
                    data = jsonObject.getString("data")
                    DataParser.parseBroadcastEventProcess(context, data, instructionId)
                }
            } catch (e: JSONException) {
                Log.e(TAG, "json exception:$e")
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val isNewer = "com.oplus.familyguard.action.ACTION_HANDLE_SECURITY_EVENT_INSTRUCTION" == intent.action
        Log.d(TAG, "onReceive instruction, is newer: $isNewer")

        if (isNewer) {
            handleLocalInstruction(context, intent)
        } else {
            handleJsonInstruction(context, intent)
        }
    }

}
