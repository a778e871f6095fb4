/* Stand-in for libsecheck, the native library of com.oplus.secstatuschecks.SecurityChecks (not
 * served by any registry): the LSPosed mount check over /proc/self/mountinfo and the frida scan of
 * a maps text. Built with gcc for the machine it runs on. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* True when a mount of this process names LSPosed. */
JNIEXPORT jboolean JNICALL
Java_com_oplus_secstatuschecks_SecurityChecks_checkLSPosedMountInfo(JNIEnv *env, jclass clazz) {
    FILE *file = fopen("/proc/self/mountinfo", "r");
    char line[4096];
    jboolean found = JNI_FALSE;
    if (file == NULL) {
        return JNI_FALSE;
    }
    while (!found && fgets(line, sizeof(line), file) != NULL) {
        if (strcasestr(line, "lsposed") != NULL) {
            found = JNI_TRUE;
        }
    }
    fclose(file);
    return found;
}

/* True when the maps text (running ELF paths, one a line) names a frida library. */
JNIEXPORT jboolean JNICALL
Java_com_oplus_secstatuschecks_SecurityChecks_detectFridaViaScan(JNIEnv *env, jclass clazz, jstring maps) {
    const char *text;
    jboolean found;
    if (maps == NULL) {
        return JNI_FALSE;
    }
    text = (*env)->GetStringUTFChars(env, maps, NULL);
    if (text == NULL) {
        return JNI_FALSE;
    }
    found = strcasestr(text, "frida") != NULL ? JNI_TRUE : JNI_FALSE;
    (*env)->ReleaseStringUTFChars(env, maps, text);
    return found;
}
