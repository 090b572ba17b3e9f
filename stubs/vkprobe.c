/*
 * libvkprobe.so stand-in: the Vulkan side of the launcher's renderer probe (Probe, run in
 * ProbeService's own process). The real library loads a Vulkan driver, the system's ("stock") or
 * the Turnip one (the installed library, or the app's built-in one), and asks the device which of
 * the BC1, BC2 and BC3 formats it samples. The GPU and its drivers are a device this machine does
 * not have: this stand-in is the start's device, an Adreno 640 with Vulkan 1.1, whose GPU samples
 * the ETC2 and ASTC formats and no BC format, with either driver. A Turnip library that cannot be
 * read does not load, and the answer is then null.
 */
#include <jni.h>
#include <unistd.h>

/* The Vulkan formats (VkFormat numbers) that the device samples: ETC2 RGB, RGBA1, RGBA and ASTC 4x4. */
static const int SAMPLED[] = { 147, 149, 151, 157 };
/* VK_FORMAT_BC1_RGBA_UNORM_BLOCK, VK_FORMAT_BC2_UNORM_BLOCK, VK_FORMAT_BC3_UNORM_BLOCK. */
static const int BC[] = { 133, 135, 137 };

JNIEXPORT jstring JNICALL Java_org_evnerix_port_launcher_Probe_nativeBc(
        JNIEnv *env, jclass cls, jstring driver, jstring library) {
    (void) cls;
    (void) driver;
    if (library) {
        const char *path = (*env)->GetStringUTFChars(env, library, NULL);
        int readable = access(path, R_OK) == 0;
        (*env)->ReleaseStringUTFChars(env, library, path);
        if (!readable) return NULL;
    }
    char answer[4] = "000";
    for (int i = 0; i < 3; i++) {
        for (unsigned j = 0; j < sizeof SAMPLED / sizeof *SAMPLED; j++) {
            if (SAMPLED[j] == BC[i]) answer[i] = '1';
        }
    }
    return (*env)->NewStringUTF(env, answer);
}
