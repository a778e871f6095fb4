/*
 * SecurityEvent is a Room entity for the "events" table, and it also turns events to and from
 * JSON. Eight fields are stored as columns. The other fields are marked @Ignore and travel inside
 * two JSON strings instead: toJson/parseContent write and read the content column, and
 * toInitialJson/parseInitialData write and read the initialData column. The context constructor
 * fills the ignored fields first and then serializes them. Rows loaded from the database must call
 * parseContent and parseInitialData before those fields hold stored values. The companion object
 * also maps event types to a category, a display name and a completion message.
 */
package app.risk.model

import android.content.Context
import android.util.Log

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import com.coloros.securityguard.R

import org.json.JSONException
import org.json.JSONObject

import app.broadcast.CommonUtil
import app.broadcast.SgLogger
import app.event2.EventUtil

@Entity(tableName = "events")
class SecurityEvent {

	/**
	 * The database assigns this key on insert, so it stays null until the row is saved. equals and
	 * hashCode compare only this value.
	 */
	@ColumnInfo(name = "_id")
    @PrimaryKey(autoGenerate = true)
    var eventId: Int? = null

	@ColumnInfo(name = "localId")
    var localId: String? = null

	@ColumnInfo(name = "type")
    var type: Int? = null

	@ColumnInfo(name = "category")
    var category: Int? = null

	/**
	 * The event time is held as a string of epoch milliseconds, as produced by currentTimestamp.
	 */
	@ColumnInfo(name = "eventTime")
    var eventTime: String? = null

	@ColumnInfo(name = "status")
    var status: Int? = null

	/**
	 * This column holds the JSON from toJson, so the ignored fields survive a round trip only
	 * through this text.
	 */
	@ColumnInfo(name = "content")
    var content: String? = null

	/**
	 * This column holds the JSON from toInitialJson for the four initial fields; parseInitialData
	 * reads them back.
	 */
	@ColumnInfo(name = "initialData")
    var initialData: String? = null

    @Ignore
    var name: String

    @Ignore
    var from: String

    @Ignore
    var fromName: String

    @Ignore
    var isFromCipher: Boolean?

    @Ignore
    var detail: String

    @Ignore
    var extend: Int

    @Ignore
    var srcLocalId: String

    @Ignore
    var timeSrc: String

    @Ignore
    var operateFrom: Int

    @Ignore
    var initialIdentify: String

    @Ignore
    var initialDetail: String

    @Ignore
    var initialExtend: String

    @Ignore
    var initialAppendix: String

    /**
     * This constructor gives every field a default and stamps eventTime with the current time.
     * Event id and localId stay null, and isFromCipher defaults to true.
     */
    constructor() : this(null, "", 0, 0, currentTimestamp(), 0, "", "", "", "", "", true, "", 10, "", "", 0,
        "", "", "", "")

    /**
     * This constructor builds a new, unsaved event. It takes localId from
     * EventUtil.buildRequestId, derives the category with categoryOf, and stamps the current time.
     * The operation argument lands in extend.
     */
    constructor(context: Context, eventType: Int, from: String, fromName: String, isFromCipher: Boolean?, detail: String,
                operation: Int, status: Int, initialIdentify: String, initialDetail: String, initialExtend: String,
                initialAppendix: String) : this(null, EventUtil.buildRequestId(context), eventType, categoryOf(eventType),
        currentTimestamp(), status, "", "", EventUtil.getEventName(context, eventType, initialExtend), from, fromName,
        isFromCipher, detail, operation, "", "", 0, initialIdentify, initialDetail, initialExtend, initialAppendix) {
        // srcLocalId must be set before content is serialized on the next lines, or the stored
        // JSON would carry the empty srcLocalId passed to the primary constructor.
        if (status != 0) {
            srcLocalId = localId ?: ""
        }
        content = toJson(this).toString()
        initialData = toInitialJson(this).toString()
    }

    constructor(eventId: Int?, localId: String?, type: Int?, category: Int?, eventTime: String?, status: Int?,
                content: String?, initialData: String?, name: String, from: String, fromName: String,
                isFromCipher: Boolean?, detail: String, extend: Int, idSrc: String, timeSrc: String, operateFrom: Int,
                initialIdentify: String, initialDetail: String, initialExtend: String, initialAppendix: String) {
        this.eventId = eventId
        this.localId = localId
        this.type = type
        this.category = category
        this.eventTime = eventTime
        this.status = status
        this.content = content
        this.initialData = initialData
        this.name = name
        this.from = from
        this.fromName = fromName
        this.isFromCipher = isFromCipher
        this.detail = detail
        this.extend = extend
        this.srcLocalId = idSrc
        this.timeSrc = timeSrc
        this.operateFrom = operateFrom
        this.initialIdentify = initialIdentify
        this.initialDetail = initialDetail
        this.initialExtend = initialExtend
        this.initialAppendix = initialAppendix
    }

    /**
     * Missing keys become empty strings through optString. A JSON syntax error is logged and
     * leaves all four fields unchanged. A null initialData does nothing.
     */
    fun parseInitialData() {
        if (this.initialData != null) {
            try {
                val jsonObject = JSONObject(this.initialData!!)
                this.initialIdentify = jsonObject.optString("identify")
                this.initialDetail = jsonObject.optString("detail")
                this.initialExtend = jsonObject.optString("extend")
                this.initialAppendix = jsonObject.optString("appendix")
            } catch (e: JSONException) {
                SgLogger.warn("Events", "exception when formatting json:" + e.message)
            }

        }
    }

    /**
     * Equality uses the event id alone. Two unsaved events with null ids therefore compare equal,
     * and so do a loaded copy and a fresh copy of the same row.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return if (other == null || javaClass != other.javaClass) {
            false
        } else eventId == (other as SecurityEvent).eventId
    }

    /**
     * This matches equals: a null id hashes to 0, and any other id uses the Int hash.
     */
    override fun hashCode(): Int {
        return if (eventId == null) 0 else eventId!!.hashCode()
    }

    /**
     * The output lists every column and ignored field. srcLocalId is labelled idSrc and
     * operateFrom is labelled operator.
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("SecurityEvent")
        stringBuilder.append("(id=").append(this.eventId)
        stringBuilder.append(", localId=").append(this.localId)
        stringBuilder.append(", type=").append(this.type)
        stringBuilder.append(", category=").append(this.category)
        stringBuilder.append(", eventTime=").append(this.eventTime)
        stringBuilder.append(", status=").append(this.status)
        stringBuilder.append(", content=").append(this.content)
        stringBuilder.append(", initialData=").append(this.initialData)
        stringBuilder.append(" name='").append(this.name).append('\'')
        stringBuilder.append(", from='").append(this.from).append('\'')
        stringBuilder.append(", fromName='").append(this.fromName).append('\'')
        stringBuilder.append(", isFromCipher=").append(this.isFromCipher)
        stringBuilder.append(", detail='").append(this.detail).append('\'')
        stringBuilder.append(", extend=").append(this.extend)
        stringBuilder.append(", idSrc='").append(this.srcLocalId).append('\'')
        stringBuilder.append(", timeSrc='").append(this.timeSrc).append('\'')
        stringBuilder.append(", operator=").append(this.operateFrom)
        stringBuilder.append(", initialIdentify=").append(this.initialIdentify)
        stringBuilder.append(", initialDetail=").append(this.initialDetail)
        stringBuilder.append(", initialExtend=").append(this.initialExtend)
        stringBuilder.append(", initialAppendix=").append(this.initialAppendix)
        stringBuilder.append(")")
        return stringBuilder.toString()
    }

    companion object {

        /**
         * The JSON keys differ from the field names for two fields: detail is written as
         * "description" and extend as "operation". Android's JSONObject.put drops the key when the
         * value is null. A null isFromCipher is therefore omitted, and parseContent then reads it
         * as true.
         */
        fun toJson(eventEntity: SecurityEvent?): JSONObject? {
            if (eventEntity == null) {
                return null
            }
            val jsonObject = JSONObject()
            try {
                jsonObject.put("localId", eventEntity.localId)
                jsonObject.put("type", eventEntity.type)
                jsonObject.put("name", eventEntity.name)
                jsonObject.put("category", eventEntity.category)
                jsonObject.put("eventTime", eventEntity.eventTime)
                jsonObject.put("from", eventEntity.from)
                jsonObject.put("fromName", eventEntity.fromName)
                jsonObject.put("isFromCipher", eventEntity.isFromCipher)
                jsonObject.put("description", eventEntity.detail)
                jsonObject.put("operation", eventEntity.extend)
                jsonObject.put("status", eventEntity.status)
                jsonObject.put("srcLocalId", eventEntity.srcLocalId)
                jsonObject.put("timeSrc", eventEntity.timeSrc)
                jsonObject.put("operateFrom", eventEntity.operateFrom)
                return jsonObject
            } catch (e: JSONException) {
                Log.d("Events", "exception when formatting json:" + e.message)
                return null
            }

        }

        /**
         * This maps an event type to its category. For example, 0 or 1 gives 2; 4, 6 or 8 gives 3;
         * the listed types from 2 to 21 give 1; anything else, such as 12 or -1, gives 0.
         */
        fun categoryOf(eventType: Int): Int {
            when (eventType) {
                0, 1 -> return 2
                4, 6, 8 -> return 3
                2, 3, 5, 7, 9, 10, 11, 15, 20, 21 -> return 1
                else -> return 0
            }
        }

        /**
         * The id joins three parts: the getVaid value, the millisecond timestamp, and a random
         * four-digit number. For example, 1 + 0.5*9 = 5.5, and 5.5 * 1000 truncates to 5500. The
         * random part always falls between 1000 and 9999.
         */
        fun generateLocalId(context: Context): String {
            return (CommonUtil.getVaid(context) + currentTimestamp() + ((1 + Math.random() * 9) * 1000.0).toInt())
        }

        fun currentTimestamp(): String {
            return System.currentTimeMillis().toString()
        }

        /**
         * The status selects who acted: 0 means "me", 1 means "other", and any other status passes
         * null into the format. Types missing from the second switch, such as 20 or 21, return
         * null.
         */
        fun buildDoneMessage(context: Context, eventType: Int, from: String, status: Int): String? {
            var operatorText: String? = null
            when (status) {
                0 -> operatorText = context.getString(R.string.event_done_operater_me)
                1 -> operatorText = context.getString(R.string.event_done_operater_other)
            }
            when (eventType) {
                0, 4, 6, 7, 10, 11 ->
                    return String.format(context.getString(R.string.event_done), getEventName(context, eventType))
                1 -> return context.getString(R.string.event_done_safeinstall, operatorText)
                2, 3, 5, 9, 15 -> return String.format(context.getString(R.string.event_done_disablecall), operatorText, from)
                8 -> return String.format(context.getString(R.string.event_done_disablemsg), operatorText, from)
                else -> return null
            }
        }

        /**
         * Types outside 0 to 8 return the empty initial name.
         */
        fun getEventName(context: Context, eventType: Int): String {
            var name = ""
            when (eventType) {
                0 -> name = context.resources.getString(R.string.event_name_virus)
                1 -> name = context.resources.getString(R.string.event_name_install)
                2 -> name = context.resources.getString(R.string.event_name_call)
                3 -> name = context.resources.getString(R.string.event_name_answer)
                4 -> name = context.resources.getString(R.string.event_name_msg)
                5 -> name = context.resources.getString(R.string.event_name_msgcheat)
                6 -> name = context.resources.getString(R.string.event_name_pay)
                7 -> name = context.resources.getString(R.string.event_name_intercept)
                8 -> name = context.resources.getString(R.string.event_name_msgcost)
            }
            return name
        }

        /**
         * This writes the four initial fields under the keys identify, detail, extend and
         * appendix, the same keys parseInitialData reads.
         */
        fun toInitialJson(eventEntity: SecurityEvent?): JSONObject? {
            if (eventEntity == null) {
                return null
            }
            val jsonObject = JSONObject()
            try {
                jsonObject.put("identify", eventEntity.initialIdentify)
                jsonObject.put("detail", eventEntity.initialDetail)
                jsonObject.put("extend", eventEntity.initialExtend)
                jsonObject.put("appendix", eventEntity.initialAppendix)
                return jsonObject
            } catch (e: JSONException) {
                Log.d("Events", "exception when formatting json:" + e.message)
                return null
            }

        }

        // Types 0 to 21 are known, except 12
        fun isKnownType(type: Int?): Boolean {
            // A null type is always treated as unknown.
            return type != null && (type in 0..11 || type in 13..21)
        }

        /**
         * parseContent fills the ignored fields of the given object itself and returns that same
         * instance. It reads with getString and getInt, so a missing key throws. The catch only
         * logs, and fields assigned before the failure keep their new values while later ones keep
         * their old values.
         */
        fun parseContent(eventEntity: SecurityEvent?): SecurityEvent? {
            if (eventEntity == null) {
                return null
            }
            try {
                val jsonObject = JSONObject(eventEntity.content)
                eventEntity.name = jsonObject.getString("name")
                eventEntity.from = jsonObject.getString("from")
                eventEntity.fromName = jsonObject.getString("fromName")
                // Only this key is optional, and it defaults to true when absent, matching
                // toJson's behaviour when isFromCipher is null.
                eventEntity.isFromCipher = jsonObject.optBoolean("isFromCipher", true)
                eventEntity.detail = jsonObject.getString("description")
                eventEntity.extend = jsonObject.getInt("operation")
                eventEntity.srcLocalId = jsonObject.getString("srcLocalId")
                eventEntity.timeSrc = jsonObject.getString("timeSrc")
                eventEntity.operateFrom = jsonObject.getInt("operateFrom")
            } catch (e: JSONException) {
                Log.w("Events", "parse content error: $e")
            }
            return eventEntity
        }
    }

}
