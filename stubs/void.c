/*
 * A stand-in for the game engine (libvoid.so, and the same code as libvoid_tension.so for
 * Tension), which runs the original Windows game and cannot be had here. It draws nothing and
 * has no game: it keeps what GameActivity's natives are given and answers from that. The cursor
 * is where the mouse calls put it, keys and buttons are held between press and release, a frame
 * counter advances while the game is started and not paused, and console commands are accepted
 * or refused by their form. The screen it reports in the HUD bits follows the keys it is sent:
 * the opening video until it is skipped, the main menu until a click, then the world, from which
 * Escape, B, J and M open the pause menu, the body, the journal and the map, and Escape (or the
 * same key) goes back; a click in the pause menu opens the options. While Ctrl is held in the
 * world the palette shows its seven hearts as HUD slots, and a click on one takes its colour as
 * the brush. ShaderCompilerService's nativeServe has no shaders to compile and returns at once.
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* The HUD bits of Controls' HUD_ constants that the screens below use. */
#define HUD_CURSOR 1
#define HUD_MEMORY 4096
#define HUD_PALETTE 2048
#define HUD_MAP 1024
#define HUD_MENU 8192
#define HUD_JOURNAL 16384
#define HUD_OPTIONS 524288
#define HUD_MAINMENU 1048576
#define HUD_PAUSE 2097152
#define HUD_VIDEO 8388608

/* DirectInput scan codes: Escape, Enter, Ctrl, J, B, M, Space. */
#define KEY_ESCAPE 1
#define KEY_ENTER 28
#define KEY_CTRL 29
#define KEY_J 36
#define KEY_B 48
#define KEY_M 50
#define KEY_SPACE 57

#define SLOTS 27
#define FLOATS 72
#define COLOURS 7

enum screen { NONE, VIDEO, MAIN, WORLD, PAUSE, OPTIONS, BODY, JOURNAL, MAP };

static const int SCREEN_BITS[] = {
    [NONE] = 0,
    [VIDEO] = HUD_VIDEO,
    [MAIN] = HUD_MAINMENU | HUD_CURSOR,
    [WORLD] = 0,
    [PAUSE] = HUD_PAUSE | HUD_MENU | HUD_CURSOR,
    [OPTIONS] = HUD_OPTIONS | HUD_MENU | HUD_CURSOR,
    [BODY] = HUD_MEMORY | HUD_CURSOR,
    [JOURNAL] = HUD_JOURNAL | HUD_CURSOR,
    [MAP] = HUD_MAP | HUD_CURSOR,
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started, paused, has_surface, threaded;
static enum screen screen;
static unsigned int frame;
static int frame_period, normal_period = 16667, fps_limit;
static unsigned char keys[256], buttons[5];
static float cursor_x = 0.5f, cursor_y = 0.5f, look_x, look_y, forward, right;
static int wheel, brush = -1, stroking, hud_hidden, double_clicks = 1, cursor_hidden;
static int hold_picture, commands_accepted;
static char options[4096], settings[8192];

/* Advances the frame counter at the frame period while the game runs. */
static void *frames(void *unused) {
    (void) unused;
    for (;;) {
        pthread_mutex_lock(&lock);
        if (started && !paused) frame++;
        int period = frame_period > 0 ? frame_period : normal_period;
        pthread_mutex_unlock(&lock);
        usleep(period);
    }
    return NULL;
}

/* The palette's heart c, as a box of fractions of the view: left, top, right, bottom. */
static void heart_box(int c, float box[4]) {
    box[0] = 0.22f + c * 0.08f;
    box[1] = 0.86f;
    box[2] = box[0] + 0.06f;
    box[3] = 0.96f;
}

static int palette_shown(void) {
    return screen == WORLD && keys[KEY_CTRL];
}

/* "name=value" pairs of a Java String[] joined by newlines into out. */
static void keep_pairs(JNIEnv *env, jobjectArray pairs, char *out, size_t size) {
    out[0] = '\0';
    jsize count = pairs ? (*env)->GetArrayLength(env, pairs) : 0;
    for (jsize i = 0; i < count; i++) {
        jstring pair = (*env)->GetObjectArrayElement(env, pairs, i);
        if (!pair) continue;
        const char *text = (*env)->GetStringUTFChars(env, pair, NULL);
        size_t used = strlen(out);
        snprintf(out + used, size - used, "%s\n", text);
        (*env)->ReleaseStringUTFChars(env, pair, text);
        (*env)->DeleteLocalRef(env, pair);
    }
}

/* The value of name in pairs kept by keep_pairs, or 0 when it is absent. */
static int pair_int(const char *pairs, const char *name) {
    size_t length = strlen(name);
    for (const char *line = pairs; line && *line; line = strchr(line, '\n')) {
        if (*line == '\n') line++;
        if (strncmp(line, name, length) == 0 && line[length] == '=') return atoi(line + length + 1);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeStart(JNIEnv *env, jclass type,
        jstring game, jstring userdata, jobjectArray start) {
    const char *folder = (*env)->GetStringUTFChars(env, game, NULL);
    pthread_mutex_lock(&lock);
    keep_pairs(env, start, options, sizeof options);
    fps_limit = pair_int(options, "fps_limit");
    normal_period = fps_limit > 0 ? 1000000 / fps_limit : 16667;
    started = 1;
    frame = 0;
    screen = pair_int(options, "skip_intro") ? MAIN : VIDEO;
    brush = -1;
    stroking = 0;
    memset(keys, 0, sizeof keys);
    memset(buttons, 0, sizeof buttons);
    if (!threaded) {
        pthread_t thread;
        threaded = pthread_create(&thread, NULL, frames, NULL) == 0;
        if (threaded) pthread_detach(thread);
    }
    pthread_mutex_unlock(&lock);
    // The start options on one line, as the launcher's choices arrived.
    char line[sizeof options];
    snprintf(line, sizeof line, "%s", options);
    for (char *end = strchr(line, '\n'); end; end = strchr(end, '\n')) *end = ' ';
    fprintf(stderr, "engine stand-in: started in %s with %s\n", folder, line);
    (*env)->ReleaseStringUTFChars(env, game, folder);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeSurface(JNIEnv *env, jclass type,
        jobject surface) {
    pthread_mutex_lock(&lock);
    has_surface = surface != NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeSetPaused(JNIEnv *env, jclass type,
        jboolean on) {
    pthread_mutex_lock(&lock);
    paused = on;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeApplySettings(JNIEnv *env,
        jclass type, jobjectArray pairs) {
    pthread_mutex_lock(&lock);
    keep_pairs(env, pairs, settings, sizeof settings);
    pthread_mutex_unlock(&lock);
}

/* A key's press moves between the screens; releases and repeats only keep it held. */
JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeKey(JNIEnv *env, jclass type,
        jint dik, jboolean down) {
    if (dik < 0 || dik > 255) return;
    pthread_mutex_lock(&lock);
    int pressed = down && !keys[dik];
    keys[dik] = down;
    if (pressed && started) {
        switch (screen) {
        case VIDEO:
            if (dik == KEY_ESCAPE || dik == KEY_ENTER || dik == KEY_SPACE) screen = MAIN;
            break;
        case WORLD:
            screen = dik == KEY_ESCAPE ? PAUSE : dik == KEY_B ? BODY : dik == KEY_J ? JOURNAL
                    : dik == KEY_M ? MAP : WORLD;
            break;
        case PAUSE:
            if (dik == KEY_ESCAPE) screen = WORLD;
            break;
        case OPTIONS:
            if (dik == KEY_ESCAPE) screen = PAUSE;
            break;
        case BODY:
            screen = dik == KEY_ESCAPE || dik == KEY_B ? WORLD : dik == KEY_J ? JOURNAL : BODY;
            break;
        case JOURNAL:
            if (dik == KEY_ESCAPE || dik == KEY_J) screen = WORLD;
            break;
        case MAP:
            if (dik == KEY_ESCAPE || dik == KEY_M) screen = WORLD;
            break;
        default:
            break;
        }
    }
    if (!palette_shown()) stroking = 0;
    pthread_mutex_unlock(&lock);
}

/* A left click skips the video, leaves the main menu, opens the options from the pause menu, or
 * on the palette takes a heart's colour or starts a stroke. */
JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeMouseButton(JNIEnv *env,
        jclass type, jint index, jboolean down) {
    if (index < 0 || index > 4) return;
    pthread_mutex_lock(&lock);
    int pressed = down && !buttons[index];
    buttons[index] = down;
    if (index == 0 && !down) stroking = 0;
    if (index == 0 && pressed && started) {
        if (screen == VIDEO || screen == MAIN) {
            screen = screen == VIDEO ? MAIN : WORLD;
        } else if (screen == PAUSE) {
            screen = OPTIONS;
        } else if (palette_shown()) {
            stroking = 1;
            for (int c = 0; c < COLOURS; c++) {
                float box[4];
                heart_box(c, box);
                if (cursor_x >= box[0] && cursor_x < box[2] && cursor_y >= box[1] && cursor_y < box[3]) {
                    brush = c;
                    stroking = 0;
                }
            }
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeMouseMove(JNIEnv *env, jclass type,
        jfloat x, jfloat y, jboolean relative) {
    pthread_mutex_lock(&lock);
    if (relative) {
        look_x += x;
        look_y += y;
    } else {
        cursor_x = x;
        cursor_y = y;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeMouseWarp(JNIEnv *env, jclass type,
        jfloat x, jfloat y) {
    pthread_mutex_lock(&lock);
    cursor_x = x;
    cursor_y = y;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeMouseWheel(JNIEnv *env, jclass type,
        jint delta) {
    pthread_mutex_lock(&lock);
    wheel += delta;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeMovement(JNIEnv *env, jclass type,
        jfloat ahead, jfloat aside) {
    pthread_mutex_lock(&lock);
    forward = ahead;
    right = aside;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_org_evnerix_port_GameActivity_nativeHudState(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    unsigned int bits = SCREEN_BITS[screen] | (palette_shown() ? HUD_PALETTE : 0);
    jlong state = (jlong) ((unsigned long long) frame << 32 | bits);
    pthread_mutex_unlock(&lock);
    return state;
}

/* The palette's hearts while it shows: slots 1..7, the one the brush holds with the thumb on it. */
JNIEXPORT jint JNICALL Java_org_evnerix_port_GameActivity_nativeHudSlots(JNIEnv *env, jclass type,
        jfloatArray slots) {
    if ((*env)->GetArrayLength(env, slots) < SLOTS * FLOATS) return 0;
    pthread_mutex_lock(&lock);
    int shown = palette_shown();
    int held = brush;
    pthread_mutex_unlock(&lock);
    if (!shown) return 0;
    jint mask = 0;
    for (int c = 0; c < COLOURS; c++) {
        float values[FLOATS] = {0};
        values[8] = c == held ? 1.0f : 0.0f;
        heart_box(c, values + 64);
        (*env)->SetFloatArrayRegion(env, slots, (1 + c) * FLOATS, FLOATS, values);
        mask |= 1 << (1 + c);
    }
    return mask;
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeSetHudHidden(JNIEnv *env,
        jclass type, jint mask) {
    pthread_mutex_lock(&lock);
    hud_hidden = mask;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_org_evnerix_port_GameActivity_nativeBrushColour(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int colour = brush;
    pthread_mutex_unlock(&lock);
    return colour;
}

/* No body: every amount is unknown (-1), which the pickers skip. */
JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeBodyAmounts(JNIEnv *env,
        jclass type, jfloatArray out) {
    jsize length = (*env)->GetArrayLength(env, out);
    float *values = (*env)->GetFloatArrayElements(env, out, NULL);
    for (jsize i = 0; i < length; i++) values[i] = -1.0f;
    (*env)->ReleaseFloatArrayElements(env, out, values, 0);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeBodyDetails(JNIEnv *env,
        jclass type, jfloatArray out) {
    jsize length = (*env)->GetArrayLength(env, out);
    float *values = (*env)->GetFloatArrayElements(env, out, NULL);
    memset(values, 0, length * sizeof *values);
    (*env)->ReleaseFloatArrayElements(env, out, values, 0);
}

JNIEXPORT jint JNICALL Java_org_evnerix_port_GameActivity_nativeZoneLabels(JNIEnv *env, jclass type,
        jfloatArray out) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_org_evnerix_port_GameActivity_nativeBodyStatName(JNIEnv *env,
        jclass type, jint stat) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_org_evnerix_port_GameActivity_nativeBodyTarget(JNIEnv *env, jclass type) {
    return -1;
}

JNIEXPORT jint JNICALL Java_org_evnerix_port_GameActivity_nativeBodyTransferColour(JNIEnv *env,
        jclass type) {
    return -1;
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeCancelStroke(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    stroking = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeHoldPicture(JNIEnv *env, jclass type,
        jint milliseconds) {
    pthread_mutex_lock(&lock);
    hold_picture = milliseconds;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeSetFramePeriod(JNIEnv *env,
        jclass type, jint micros) {
    pthread_mutex_lock(&lock);
    frame_period = micros;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeSetDoubleClicks(JNIEnv *env,
        jclass type, jboolean enabled) {
    pthread_mutex_lock(&lock);
    double_clicks = enabled;
    pthread_mutex_unlock(&lock);
}

/* No sounds are played, so every counter stays 0. */
JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeSoundEvents(JNIEnv *env,
        jclass type, jintArray out) {
    jsize length = (*env)->GetArrayLength(env, out);
    jint *values = (*env)->GetIntArrayElements(env, out, NULL);
    memset(values, 0, length * sizeof *values);
    (*env)->ReleaseIntArrayElements(env, out, values, 0);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeSetCursorHidden(JNIEnv *env,
        jclass type, jboolean hidden) {
    pthread_mutex_lock(&lock);
    cursor_hidden = hidden;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeCursorPosition(JNIEnv *env,
        jclass type, jfloatArray out) {
    pthread_mutex_lock(&lock);
    float position[2] = {cursor_x, cursor_y};
    pthread_mutex_unlock(&lock);
    (*env)->SetFloatArrayRegion(env, out, 0, 2, position);
}

/* Nothing is drawn, so no picture is ever saved. */
JNIEXPORT jstring JNICALL Java_org_evnerix_port_GameActivity_nativeSavedPicture(JNIEnv *env,
        jclass type) {
    return NULL;
}

/* One line below 512 bytes: a command word of letters, digits and _, after an optional /, then
 * its arguments after a space. */
JNIEXPORT jboolean JNICALL Java_org_evnerix_port_GameActivity_nativeConsoleCommand(JNIEnv *env,
        jclass type, jstring command) {
    const char *text = (*env)->GetStringUTFChars(env, command, NULL);
    size_t length = strlen(text);
    const char *word = text + (text[0] == '/');
    const char *end = word;
    while (isalnum((unsigned char) *end) || *end == '_') end++;
    int valid = length > 0 && length < 512 && end > word && (*end == '\0' || *end == ' ');
    for (const char *c = text; valid && *c; c++) {
        if ((unsigned char) *c < 0x20 || *c == 0x7f) valid = 0;
    }
    pthread_mutex_lock(&lock);
    if (valid) commands_accepted++;
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "engine stand-in: command %s: %s\n", valid ? "accepted" : "refused", text);
    (*env)->ReleaseStringUTFChars(env, command, text);
    return valid;
}

/* It compiles nothing, so its native work never moves on. */
JNIEXPORT jlong JNICALL Java_org_evnerix_port_GameActivity_nativeWorkProgress(JNIEnv *env, jclass type) {
    return 0;
}

/* The game's own texts: the stand-in has none. */
JNIEXPORT jobjectArray JNICALL Java_org_evnerix_port_GameActivity_nativeHintTexts(JNIEnv *env,
        jclass type) {
    return NULL;
}

/* Tests' questions (EngineProbe, no part of the game), answered from what the natives were given:
 * the last walk, the look moves added up since the library loaded, and whether a button is held. */
static jfloatArray pair(JNIEnv *env, float first, float second) {
    float values[2] = {first, second};
    jfloatArray out = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, out, 0, 2, values);
    return out;
}

JNIEXPORT jfloatArray JNICALL Java_org_evnerix_port_EngineProbe_movement(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    float ahead = forward, aside = right;
    pthread_mutex_unlock(&lock);
    return pair(env, ahead, aside);
}

JNIEXPORT jfloatArray JNICALL Java_org_evnerix_port_EngineProbe_look(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    float x = look_x, y = look_y;
    pthread_mutex_unlock(&lock);
    return pair(env, x, y);
}

JNIEXPORT jboolean JNICALL Java_org_evnerix_port_EngineProbe_button(JNIEnv *env, jclass type,
        jint index) {
    pthread_mutex_lock(&lock);
    int held = index >= 0 && index < 5 && buttons[index];
    pthread_mutex_unlock(&lock);
    return held;
}

JNIEXPORT jint JNICALL Java_org_evnerix_port_ShaderCompilerService_nativeServe(JNIEnv *env,
        jclass type, jstring game, jstring data, jstring images, jstring page) {
    return 0;
}
