/*
 * libvkprobe.so stand-in: the Vulkan side of the launcher's renderer probe (Probe, run in
 * ProbeService's own process). The real library loads a Vulkan driver, the system's ("stock") or
 * the Turnip one (the installed library, or the app's built-in one), and asks the device which of
 * the BC1, BC2 and BC3 formats it samples. The GPU and its drivers are a device this machine does
 * not have: this plain stand-in loads no driver and finds no device, so every answer is null, and
 * the report leaves both drivers unknown.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_org_evnerix_port_launcher_Probe_nativeBc(
        JNIEnv *env, jclass cls, jstring driver, jstring library) {
    (void) env;
    (void) cls;
    (void) driver;
    (void) library;
    return NULL;
}
