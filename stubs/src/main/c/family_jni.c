/*
 * Stand-in for libfamily_jni, the native library that com.syvaria.family.jni.JniT9MatchingSource
 * loads. It implements the native call the program makes, the pinyin sort key of a text, by
 * handing the text to familyjni.PinyinSortKey (pinyin4j). Built by the Maven build with gcc.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_syvaria_family_jni_JniT9MatchingSource_jniGetOnlyPinyingSorkKey(JNIEnv *env, jclass clazz, jstring src)
{
    jclass cls = (*env)->FindClass(env, "familyjni/PinyinSortKey");
    if (cls == NULL) {
        return NULL;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "sortKey", "(Ljava/lang/String;)Ljava/lang/String;");
    if (mid == NULL) {
        return NULL;
    }
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, src);
}
