/* Stand-in for the native XStream client library: the two callbacks that
 * DefaultRowLCRCache declares native. There is no native cache here to
 * re-point at a replaced array, so both only return. */
#include <jni.h>

JNIEXPORT void JNICALL Java_oracle_streams_DefaultRowLCRCache_ReallocateCacheArrayNative(
    JNIEnv *env, jobject cache, jlong ctx, jlong lcrCachePtr, jint reallocType, jint rIndex, jint newCapacity)
{
}

JNIEXPORT jint JNICALL Java_oracle_streams_DefaultRowLCRCache_RefreshArrayRefNative(
    JNIEnv *env, jobject cache, jlong ctx, jlong lcrCachePtr, jint newLength)
{
    return 0;
}
