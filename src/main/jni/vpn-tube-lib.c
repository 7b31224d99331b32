/* vpn-tube-lib: native part of com.cytabex.vpntube.util.NatUtils. */
#include <jni.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_com_cytabex_vpntube_util_NatUtils_closeFd(JNIEnv *env, jclass clazz, jint fd)
{
    close(fd);
}
