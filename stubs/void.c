/*
 * A stand-in for the game engine (libvoid.so, and the same code as libvoid_tension.so for
 * Tension), which runs the original Windows game and cannot be had here. It draws nothing and has
 * no game: it keeps what GameActivity's natives are given and answers from that, inventing only
 * what lets each screen's controls be reached. The cursor is where the mouse calls put it (the
 * middle at each start), keys and buttons are held between press and release, a frame counter
 * advances while the game is started and not paused, and console commands are accepted or refused
 * by their form. The screen it reports in the HUD bits follows the keys it is sent: the opening
 * video until it is skipped, the main menu until a click or Enter, then the world, from which
 * Escape, B, J and M open the pause menu, the body, the journal and the map, and Escape (or the
 * same key) goes back; a click in the pause menu opens the options. In the world the hero always
 * stands at an exit (the use arrow), so Use and the map are offered. While Ctrl is held in the
 * world the palette shows its seven hearts as HUD slots, and a click on one takes its colour as
 * the brush. The map (slot 16) shows a hero who stands still away from its middle; the right
 * button held drags the map by the mouse's moves, 0.0637 of its units a mouse unit. The body shows
 * the Memory's seven hearts (slots 8 to 14), each holding 5 of 10 at the start, and three zone
 * labels at fixed places, each keeping what is poured into it, up to 3: a pour (key 105 and the
 * left button held) over a Memory heart takes its colour into the hand, over a zone pours the hand
 * into it, and key 103 puts the hand back into the Memory. The main menu shows its exit (slot 18),
 * and a click on it ends the game, which nativeEnded then reports. The key that the game's
 * data/control.xml binds to the action "screenshot" saves a picture: a small BMP under the
 * userdata's screenshots folder, whose path nativeSavedPicture reports once. It prints a line to
 * stderr when what a user acts on changes: the walk, the turn of a look and of the wheel (once it
 * rests), a button, a key's press, the screen, the brush, the map dragged, a pour's end, a picture
 * saved, the game paused or running again. ShaderCompilerService's nativeServe says what it was
 * given; it has no shaders to compile and returns at once.
 */
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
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
#define HUD_USE_ARROW 4

/* DirectInput scan codes: Escape, Enter, Ctrl, J, B, M, Space, and the body's keys for the hand
 * going back and for a pour. */
#define KEY_ESCAPE 1
#define KEY_ENTER 28
#define KEY_CTRL 29
#define KEY_J 36
#define KEY_B 48
#define KEY_M 50
#define KEY_SPACE 57
#define KEY_BACK 103
#define KEY_POUR 105

#define SLOT_EXIT 18
#define SLOTS 27
#define FLOATS 72
#define COLOURS 7
#define ZONES 3
#define MEMORY_CAP 10.0f
#define ZONE_CAP 3.0f
/* What a pour moves in a frame. */
#define POUR 0.05f
/* The map: its units per mouse unit, its scale, and where the hero stands in its units. */
#define MAP_UNITS 0.0637f
#define MAP_W 20.0f
#define HERO_X 8.0f
#define HERO_Z 4.0f

enum screen { NONE, VIDEO, MAIN, WORLD, PAUSE, OPTIONS, BODY, JOURNAL, MAP };

static const char *SCREEN_NAMES[] = { "none", "video", "main menu", "world", "pause menu",
        "options", "body", "journal", "map" };

static const int SCREEN_BITS[] = {
    [NONE] = 0,
    [VIDEO] = HUD_VIDEO,
    [MAIN] = HUD_MAINMENU | HUD_CURSOR,
    [WORLD] = HUD_USE_ARROW,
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
/* The game's folders, the key that saves a picture, how many were saved, and the last one not yet
 * reported. */
static char game_dir[1024], userdata_dir[1024], saved[1100];
static int picture_key, pictures;
/* What was last printed of the walk, the look's turn since it last rested, and the map's drag. */
static char walk[32];
static float turn_x, turn_y;
static int turn_quiet, map_dragged, wheel_turn, wheel_quiet;
static float map_x, map_z, view_w = 1280, view_h = 720;
/* The body: the Memory's amounts, the hand's colour (-1 empty) and amount, the zones' amounts,
 * and what the pour under way has moved. */
static float memory[COLOURS], hand, zone[ZONES], taken, given;
static int hand_colour = -1, pouring, given_zone = -1;
static const float ZONE_AT[ZONES][2] = { {0.40f, 0.40f}, {0.60f, 0.40f}, {0.50f, 0.70f} };
/* The main menu's exit, as a box of fractions of the view. */
static const float EXIT_BOX[4] = { 0.06f, 0.74f, 0.30f, 0.82f };

/* One line on stderr. */
static void say(const char *format, ...) {
    va_list arguments;
    va_start(arguments, format);
    fputs("engine stand-in: ", stderr);
    vfprintf(stderr, format, arguments);
    fputc('\n', stderr);
    va_end(arguments);
}

static void to_screen(enum screen next) {
    if (next != screen) say("screen %s", SCREEN_NAMES[next]);
    screen = next;
}

/* The Memory heart c on the body, as a box of fractions of the view. */
static void memory_box(int c, float box[4]) {
    box[0] = 0.90f;
    box[1] = 0.08f + c * 0.12f;
    box[2] = 0.96f;
    box[3] = box[1] + 0.10f;
}

static int inside(const float box[4]) {
    return cursor_x >= box[0] && cursor_x < box[2] && cursor_y >= box[1] && cursor_y < box[3];
}

/* Each frame on the body while key 105 and the left button are held: over a Memory heart the
 * hand takes its colour (one colour at a time), over a zone the hand pours into it. When the pour
 * ends, what it moved is printed. */
static void body_frame(void) {
    int now = screen == BODY && keys[KEY_POUR] && buttons[0];
    for (int c = 0; now && c < COLOURS; c++) {
        float box[4];
        memory_box(c, box);
        if (!inside(box) || (hand_colour >= 0 && hand_colour != c)) continue;
        float step = memory[c] < POUR ? memory[c] : POUR;
        memory[c] -= step;
        hand += step;
        taken += step;
        if (step > 0) hand_colour = c;
    }
    for (int z = 0; now && z < ZONES && hand_colour >= 0; z++) {
        if (cursor_x < ZONE_AT[z][0] - 0.04f || cursor_x > ZONE_AT[z][0] + 0.04f
                || cursor_y < ZONE_AT[z][1] - 0.04f || cursor_y > ZONE_AT[z][1] + 0.04f) continue;
        float step = hand < POUR ? hand : POUR;
        if (step > ZONE_CAP - zone[z]) step = ZONE_CAP - zone[z];
        zone[z] += step;
        hand -= step;
        given += step;
        given_zone = z;
        if (hand < 0.001f) hand = 0;
    }
    if (pouring && !now) {
        if (taken > 0) say("the hand takes %.2f of colour %d from the Memory (%.2f left)", taken,
                hand_colour, memory[hand_colour]);
        if (given > 0) say("colour %d deposited into zone %d: %.2f (now %.2f / %.0f)", hand_colour,
                given_zone, given, zone[given_zone], ZONE_CAP);
        if (hand == 0) hand_colour = -1;
        taken = given = 0;
    }
    pouring = now;
}

/* Advances the frame counter at the frame period while the game runs. */
static void *frames(void *unused) {
    (void) unused;
    for (;;) {
        pthread_mutex_lock(&lock);
        if (started && !paused) {
            frame++;
            body_frame();
            // A look's turn is printed once no move has come for ten frames.
            if ((turn_x != 0 || turn_y != 0) && ++turn_quiet >= 10) {
                say("the look turned %.0f, %.0f", turn_x, turn_y);
                turn_x = turn_y = 0;
            }
            if (wheel_turn != 0 && ++wheel_quiet >= 10) {
                say("the wheel turned %d", wheel_turn);
                wheel_turn = 0;
            }
        }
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

/* The DirectInput scan code of a key name of the bindings: a letter, a digit or F1 to F12; 0 for
 * another. */
static int scan_code(const char *name, size_t length) {
    static const char *ROWS[] = { "1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm" };
    static const int FIRST[] = { 2, 16, 30, 44 };
    if (length == 1) {
        for (int row = 0; row < 4; row++) {
            const char *at = strchr(ROWS[row], tolower((unsigned char) name[0]));
            if (at && *at) return FIRST[row] + (int) (at - ROWS[row]);
        }
    }
    int f = (length == 2 || length == 3) && tolower((unsigned char) name[0]) == 'f' ? atoi(name + 1) : 0;
    return f >= 1 && f <= 10 ? 58 + f : f == 11 ? 87 : f == 12 ? 88 : 0;
}

/* The key that <game>/data/control.xml binds to the action (its handler's first key), 0 for none. */
static int binding(const char *game, const char *action) {
    char path[1100], xml[65536], wanted[64];
    snprintf(path, sizeof path, "%s/data/control.xml", game);
    FILE *file = fopen(path, "rb");
    if (!file) return 0;
    size_t length = fread(xml, 1, sizeof xml - 1, file);
    fclose(file);
    xml[length] = '\0';
    snprintf(wanted, sizeof wanted, "name=\"%s\"", action);
    for (char *tag = strstr(xml, "<Action"); tag; tag = strstr(tag + 1, "<Action")) {
        char *end = strchr(tag, '>');
        if (!end) break;
        *end = '\0';
        char *handler = strstr(tag, "handler=\"");
        if (strstr(tag, wanted) && handler) {
            handler += 9;
            return scan_code(handler, strcspn(handler, "\","));
        }
        *end = '>';
    }
    return 0;
}

/* Saves a picture of the screen: a 2x2 BMP, the colour of the screen shown, under userdata. */
static void save_picture(void) {
    char folder[1100];
    snprintf(folder, sizeof folder, "%s/screenshots", userdata_dir);
    mkdir(folder, 0755);
    snprintf(saved, sizeof saved, "%s/screenshots/shot%04d.bmp", userdata_dir, ++pictures);
    unsigned char bmp[70] = { 'B', 'M', 70, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 2, 0, 0, 0,
            2, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 16, 0, 0, 0 };
    for (int row = 0; row < 2; row++) {
        for (int i = 0; i < 6; i++) bmp[54 + row * 8 + i] = (unsigned char) (40 * screen + 20 * i);
    }
    FILE *file = fopen(saved, "wb");
    if (!file || fwrite(bmp, 1, sizeof bmp, file) != sizeof bmp) saved[0] = '\0';
    if (file) fclose(file);
    if (saved[0]) say("picture saved: %s", saved);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeStart(JNIEnv *env, jclass type,
        jstring game, jstring userdata, jobjectArray start) {
    const char *folder = (*env)->GetStringUTFChars(env, game, NULL);
    const char *user = (*env)->GetStringUTFChars(env, userdata, NULL);
    pthread_mutex_lock(&lock);
    snprintf(game_dir, sizeof game_dir, "%s", folder);
    snprintf(userdata_dir, sizeof userdata_dir, "%s", user);
    (*env)->ReleaseStringUTFChars(env, userdata, user);
    picture_key = binding(game_dir, "screenshot");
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
    cursor_x = cursor_y = 0.5f;
    // The game's size, "size=WxH", which the zone labels are placed in.
    const char *size = strstr(options, "size=");
    if (size && sscanf(size, "size=%fx%f", &view_w, &view_h) != 2) view_w = 1280, view_h = 720;
    for (int c = 0; c < COLOURS; c++) memory[c] = MEMORY_CAP / 2;
    memset(zone, 0, sizeof zone);
    hand = taken = given = 0;
    hand_colour = -1;
    pouring = 0;
    map_x = map_z = 0;
    walk[0] = '\0';
    turn_x = turn_y = 0;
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
    if (started && paused != on) say(on ? "paused" : "running again");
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
    if (pressed) say("key %d pressed", dik);
    if (pressed && started && dik == picture_key) save_picture();
    if (pressed && started) {
        switch (screen) {
        case VIDEO:
            if (dik == KEY_ESCAPE || dik == KEY_ENTER || dik == KEY_SPACE) to_screen(MAIN);
            break;
        case MAIN:
            if (dik == KEY_ENTER) to_screen(WORLD);
            break;
        case WORLD:
            to_screen(dik == KEY_ESCAPE ? PAUSE : dik == KEY_B ? BODY : dik == KEY_J ? JOURNAL
                    : dik == KEY_M ? MAP : WORLD);
            break;
        case PAUSE:
            if (dik == KEY_ESCAPE) to_screen(WORLD);
            break;
        case OPTIONS:
            if (dik == KEY_ESCAPE) to_screen(PAUSE);
            break;
        case BODY:
            if (dik == KEY_BACK && hand_colour >= 0) {
                memory[hand_colour] += hand;
                say("the hand puts colour %d back into the Memory (%.2f)", hand_colour,
                        memory[hand_colour]);
                hand = 0;
                hand_colour = -1;
            }
            to_screen(dik == KEY_ESCAPE || dik == KEY_B ? WORLD : dik == KEY_J ? JOURNAL : BODY);
            break;
        case JOURNAL:
            if (dik == KEY_ESCAPE || dik == KEY_J) to_screen(WORLD);
            break;
        case MAP:
            if (dik == KEY_ESCAPE || dik == KEY_M) to_screen(WORLD);
            break;
        default:
            break;
        }
    }
    if (!palette_shown()) stroking = 0;
    pthread_mutex_unlock(&lock);
}

/* A left click skips the video, leaves the main menu (or ends the game on its exit), opens the
 * options from the pause menu, or on the palette takes a heart's colour or starts a stroke. */
JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeMouseButton(JNIEnv *env,
        jclass type, jint index, jboolean down) {
    if (index < 0 || index > 4) return;
    pthread_mutex_lock(&lock);
    static const char *NAMES[] = { "left", "right", "middle", "fourth", "fifth" };
    if (down != buttons[index]) say("%s button %s", NAMES[index], down ? "down" : "up");
    int pressed = down && !buttons[index];
    // The right button let go on the map after a drag ends it, with the hero where it left him.
    if (index == 1 && !down && buttons[1] && screen == MAP && map_dragged) {
        say("map dragged: the hero at %.2f, %.2f of the screen",
                (1 + view_h / view_w * (HERO_X + map_x) / MAP_W) / 2, (1 - (HERO_Z + map_z) / MAP_W) / 2);
    }
    if (index == 1) map_dragged = 0;
    buttons[index] = down;
    if (index == 0 && !down) stroking = 0;
    if (index == 0 && pressed && started) {
        if (screen == MAIN && inside(EXIT_BOX)) {
            say("the exit clicked: the game ends");
            to_screen(NONE);
            started = 0;
        } else if (screen == VIDEO || screen == MAIN) {
            to_screen(screen == VIDEO ? MAIN : WORLD);
        } else if (screen == PAUSE) {
            to_screen(OPTIONS);
        } else if (palette_shown()) {
            stroking = 1;
            for (int c = 0; c < COLOURS; c++) {
                float box[4];
                heart_box(c, box);
                if (inside(box)) {
                    if (brush != c) say("brush colour %d", c);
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
        if (screen == MAP && buttons[1]) {
            map_x += MAP_UNITS * x;
            map_z -= MAP_UNITS * y;
            map_dragged = 1;
        } else {
            turn_x += x;
            turn_y += y;
            turn_quiet = 0;
        }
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
    wheel_turn += delta;
    wheel_quiet = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeMovement(JNIEnv *env, jclass type,
        jfloat ahead, jfloat aside) {
    pthread_mutex_lock(&lock);
    forward = ahead;
    right = aside;
    // The walk as a user sees it: standing, or walking or running (at full deflection) one of
    // eight ways; a line each time that changes.
    // Within 22.5 degrees (tan 0.4142) of an axis, the way is along it.
    float slant = 0.4142f;
    const char *way = ahead > slant * fabsf(aside) ? "ahead" : ahead < -slant * fabsf(aside) ? "back" : "";
    const char *side = aside > slant * fabsf(ahead) ? "right" : aside < -slant * fabsf(ahead) ? "left" : "";
    const char *gait = ahead * ahead + aside * aside > 0.98f ? "runs" : "walks";
    char now[sizeof walk];
    if (ahead == 0 && aside == 0) snprintf(now, sizeof now, "stands");
    else snprintf(now, sizeof now, "%s %s%s%s", gait, way, *way && *side ? " " : "", side);
    if (strcmp(now, walk) != 0 && (strcmp(now, "stands") != 0 || *walk)) say("the hero %s", now);
    snprintf(walk, sizeof walk, "%s", now);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_org_evnerix_port_GameActivity_nativeHudState(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    unsigned int bits = SCREEN_BITS[screen] | (palette_shown() ? HUD_PALETTE : 0);
    jlong state = (jlong) ((unsigned long long) frame << 32 | bits);
    pthread_mutex_unlock(&lock);
    return state;
}

/* Whether the game is over: its exit was clicked (or it was never started). */
JNIEXPORT jboolean JNICALL Java_org_evnerix_port_GameActivity_nativeEnded(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jboolean ended = !started;
    pthread_mutex_unlock(&lock);
    return ended;
}

/* The main menu's exit, slot 18. The palette's hearts while it shows: slots 1..7, the one the
 * brush holds with the thumb on it.
 * On the body the Memory's hearts, slots 8..14, each as empty as it is; on the map the hero's
 * marker, slot 16, with the map's projection (32: its x scale, 35 and 39: where it is dragged,
 * 38: its z scale, 47: its w). */
JNIEXPORT jint JNICALL Java_org_evnerix_port_GameActivity_nativeHudSlots(JNIEnv *env, jclass type,
        jfloatArray slots) {
    if ((*env)->GetArrayLength(env, slots) < SLOTS * FLOATS) return 0;
    jint mask = 0;
    float values[FLOATS];
    pthread_mutex_lock(&lock);
    for (int c = 0; c < COLOURS && palette_shown(); c++) {
        memset(values, 0, sizeof values);
        values[8] = c == brush ? 1.0f : 0.0f;
        heart_box(c, values + 64);
        (*env)->SetFloatArrayRegion(env, slots, (1 + c) * FLOATS, FLOATS, values);
        mask |= 1 << (1 + c);
    }
    for (int c = 0; c < COLOURS && screen == BODY; c++) {
        memset(values, 0, sizeof values);
        values[0] = 1 - memory[c] / MEMORY_CAP;
        memory_box(c, values + 64);
        (*env)->SetFloatArrayRegion(env, slots, (8 + c) * FLOATS, FLOATS, values);
        mask |= 1 << (8 + c);
    }
    if (screen == MAIN) {
        memset(values, 0, sizeof values);
        memcpy(values + 64, EXIT_BOX, sizeof EXIT_BOX);
        (*env)->SetFloatArrayRegion(env, slots, SLOT_EXIT * FLOATS, FLOATS, values);
        mask |= 1 << SLOT_EXIT;
    }
    if (screen == MAP) {
        memset(values, 0, sizeof values);
        float scale_x = view_h / view_w;
        values[32] = scale_x;
        values[35] = scale_x * map_x;
        values[38] = 1;
        values[39] = map_z;
        values[47] = MAP_W;
        float x = (1 + scale_x * (HERO_X + map_x) / MAP_W) / 2, y = (1 - (HERO_Z + map_z) / MAP_W) / 2;
        float marker[4] = { x - 0.01f, y - 0.01f, x + 0.01f, y + 0.01f };
        memcpy(values + 64, marker, sizeof marker);
        (*env)->SetFloatArrayRegion(env, slots, 16 * FLOATS, FLOATS, values);
        mask |= 1 << 16;
    }
    pthread_mutex_unlock(&lock);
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

/* The Memory's amounts and its maximum after the palette's, which are unknown (-1) and which the
 * pickers skip. */
JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeBodyAmounts(JNIEnv *env,
        jclass type, jfloatArray out) {
    jsize length = (*env)->GetArrayLength(env, out);
    float *values = (*env)->GetFloatArrayElements(env, out, NULL);
    for (jsize i = 0; i < length; i++) values[i] = -1.0f;
    pthread_mutex_lock(&lock);
    for (int c = 0; c < COLOURS && 2 * COLOURS + 2 * c + 1 < length; c++) {
        values[2 * COLOURS + 2 * c] = memory[c];
        values[2 * COLOURS + 2 * c + 1] = MEMORY_CAP;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseFloatArrayElements(env, out, values, 0);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_GameActivity_nativeBodyDetails(JNIEnv *env,
        jclass type, jfloatArray out) {
    jsize length = (*env)->GetArrayLength(env, out);
    float *values = (*env)->GetFloatArrayElements(env, out, NULL);
    memset(values, 0, length * sizeof *values);
    (*env)->ReleaseFloatArrayElements(env, out, values, 0);
}

/* On the body, the zones' labels: zone, x and y in the game's pixels (Controls puts the ring 12
 * and 35 pixels further), amount and its maximum. */
JNIEXPORT jint JNICALL Java_org_evnerix_port_GameActivity_nativeZoneLabels(JNIEnv *env, jclass type,
        jfloatArray out) {
    if ((*env)->GetArrayLength(env, out) < ZONES * 5) return 0;
    pthread_mutex_lock(&lock);
    int count = screen == BODY ? ZONES : 0;
    for (int z = 0; z < count; z++) {
        float label[5] = { z, ZONE_AT[z][0] * view_w - 12, ZONE_AT[z][1] * view_h - 35, zone[z],
                ZONE_CAP };
        (*env)->SetFloatArrayRegion(env, out, z * 5, 5, label);
    }
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jstring JNICALL Java_org_evnerix_port_GameActivity_nativeBodyStatName(JNIEnv *env,
        jclass type, jint stat) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_org_evnerix_port_GameActivity_nativeBodyTarget(JNIEnv *env, jclass type) {
    return -1;
}

/* The colour in the hand, -1 while it is empty. */
JNIEXPORT jint JNICALL Java_org_evnerix_port_GameActivity_nativeBodyTransferColour(JNIEnv *env,
        jclass type) {
    pthread_mutex_lock(&lock);
    int colour = hand_colour;
    pthread_mutex_unlock(&lock);
    return colour;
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

/* The picture saved last, once; else null. */
JNIEXPORT jstring JNICALL Java_org_evnerix_port_GameActivity_nativeSavedPicture(JNIEnv *env,
        jclass type) {
    pthread_mutex_lock(&lock);
    jstring path = saved[0] ? (*env)->NewStringUTF(env, saved) : NULL;
    saved[0] = '\0';
    pthread_mutex_unlock(&lock);
    return path;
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
    jstring given[4] = { game, data, images, page };
    const char *text[4];
    for (int i = 0; i < 4; i++) text[i] = given[i] ? (*env)->GetStringUTFChars(env, given[i], NULL) : "null";
    say("shader compiler serving: game %s, data %s, images %s, page %s", text[0], text[1], text[2], text[3]);
    for (int i = 0; i < 4; i++) if (given[i]) (*env)->ReleaseStringUTFChars(env, given[i], text[i]);
    return 0;
}
