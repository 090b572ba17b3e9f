/*
 * libtexconv.so stand-in: the texture converter behind Textures, TextureService and
 * LauncherTextures. The real library transcodes the game's DXT textures into ETC2 or ASTC for
 * GPUs that cannot read DXT, a job no served package does. This plain stand-in does the file work
 * its callers rely on and no real transcoding: the copies it writes have the right format, size
 * and levels, but their blocks are left blank.
 *
 * Textures: each regular file under the game folder named *.dds (any case) whose 128-byte header
 * starts with "DDS " and whose FourCC is DXT1, DXT3 or DXT5, a 2D texture or a cube map with the
 * header's mip levels. Dot entries, symbolic links and the converted copies are passed over.
 *
 * The converted copy: the target format's folder, <game>/cache/textures/etc2 or .../astc, mirrors
 * each texture's path with .ktx for .dds: a KTX 1.1 file of ETC2 (RGB8 with punch-through alpha
 * from DXT1, RGBA8 with EAC alpha from DXT3 and DXT5) or of ASTC 4x4, with every level and face.
 * index.txt, written last, lists each source as it was read ("size mtime-in-ns path"). The copy
 * is current when its index lists exactly the textures found now, at the same sizes and times,
 * and each copy is there at its size. One copy is kept: a finished conversion deletes the other
 * format's folder; a stopped or failed one leaves nothing of its own.
 *
 * Progress: {state, textures done, textures, bytes done, bytes}, states as in Textures; the bytes
 * are those of the source files, which are read whole.
 */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

enum { IDLE, SCANNING, CONVERTING, FINISHING, DONE, FAILED, CANCELLED };
enum { ETC2 = 1, ASTC = 2 };

#define COPIES "cache/textures"
static const char *const FORMATS[] = { NULL, "etc2", "astc" };

typedef struct {
    char *path;         /* relative to the game folder */
    long long size;
    long long mtime;    /* ns */
    unsigned width, height, levels, faces;
    int dxt1;
} Texture;

typedef struct {
    Texture *items;
    size_t count, capacity;
    long long bytes;
} List;

typedef struct {
    const char *game;
    int target;
    const List *list;
    size_t next;
    int stop;
} Work;

static long long progress[5];
static int cancelled;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char message[1024];

/* Keeps the first failure of an operation for nativeMessage. */
static void fail(const char *format, ...) {
    pthread_mutex_lock(&lock);
    if (!message[0]) {
        va_list arguments;
        va_start(arguments, format);
        vsnprintf(message, sizeof message, format, arguments);
        va_end(arguments);
    }
    pthread_mutex_unlock(&lock);
}

static void set(int index, long long value) {
    __atomic_store_n(&progress[index], value, __ATOMIC_RELAXED);
}

static void add(int index, long long value) {
    __atomic_add_fetch(&progress[index], value, __ATOMIC_RELAXED);
}

static int stopped(const Work *work) {
    return __atomic_load_n(&cancelled, __ATOMIC_RELAXED)
            || (work && __atomic_load_n(&work->stop, __ATOMIC_RELAXED));
}

/* Starts an operation: no message, and for jobs no stop request and fresh counters. */
static void begin(int job) {
    pthread_mutex_lock(&lock);
    message[0] = 0;
    pthread_mutex_unlock(&lock);
    if (!job) return;
    __atomic_store_n(&cancelled, 0, __ATOMIC_RELAXED);
    for (int i = 1; i < 5; i++) set(i, 0);
    set(0, SCANNING);
}

static int end(int state) {
    set(0, state);
    return state == DONE ? 0 : 1;
}

static int join(char *out, const char *format, ...) {
    va_list arguments;
    va_start(arguments, format);
    int length = vsnprintf(out, PATH_MAX, format, arguments);
    va_end(arguments);
    if (length < 0 || length >= PATH_MAX) {
        fail("path too long: %s", out);
        return -1;
    }
    return 0;
}

static unsigned le32(const unsigned char *bytes) {
    return bytes[0] | bytes[1] << 8 | bytes[2] << 16 | (unsigned) bytes[3] << 24;
}

static void put32(unsigned char *bytes, unsigned value) {
    for (int i = 0; i < 4; i++) bytes[i] = value >> 8 * i;
}

/* 1 with the texture filled in when path is a DXT texture, 0 when it is not, -1 on error. */
static int header(const char *path, Texture *texture) {
    unsigned char bytes[128];
    int file = open(path, O_RDONLY);
    if (file < 0) {
        fail("%s: %s", path, strerror(errno));
        return -1;
    }
    ssize_t length = read(file, bytes, sizeof bytes);
    int error = errno;
    close(file);
    if (length < 0) {
        fail("%s: %s", path, strerror(error));
        return -1;
    }
    if (length < 128 || memcmp(bytes, "DDS ", 4) != 0) return 0;
    texture->dxt1 = memcmp(bytes + 84, "DXT1", 4) == 0;
    if (!texture->dxt1 && memcmp(bytes + 84, "DXT3", 4) != 0
            && memcmp(bytes + 84, "DXT5", 4) != 0) return 0;
    texture->height = le32(bytes + 12);
    texture->width = le32(bytes + 16);
    if (!texture->width || !texture->height) return 0;
    // A full chain ends at 1x1, which also bounds a header's count.
    unsigned chain = 1;
    for (unsigned size = texture->width | texture->height; size > 1; size >>= 1) chain++;
    texture->levels = le32(bytes + 28);
    if (!texture->levels) texture->levels = 1;
    if (texture->levels > chain) texture->levels = chain;
    texture->faces = le32(bytes + 112) & 0x200 ? 6 : 1;
    return 1;
}

static int walk(const char *game, const char *relative, List *list) {
    char path[PATH_MAX], child[PATH_MAX], full[PATH_MAX];
    if (join(path, "%s/%s", game, relative)) return -1;
    DIR *directory = opendir(path);
    if (!directory) {
        fail("%s: %s", path, strerror(errno));
        return -1;
    }
    int result = 0;
    struct dirent *entry;
    while (result == 0 && (entry = readdir(directory))) {
        if (entry->d_name[0] == '.') continue;
        if (join(child, *relative ? "%s/%s" : "%s%s", relative, entry->d_name)
                || join(full, "%s/%s", game, child)) {
            result = -1;
            break;
        }
        if (strcmp(child, COPIES) == 0) continue;
        struct stat status;
        if (lstat(full, &status) != 0) {
            fail("%s: %s", full, strerror(errno));
            result = -1;
        } else if (S_ISDIR(status.st_mode)) {
            result = walk(game, child, list);
        } else if (S_ISREG(status.st_mode) && strlen(child) > 4
                && strcasecmp(child + strlen(child) - 4, ".dds") == 0) {
            Texture texture = { 0 };
            int found = header(full, &texture);
            if (found < 0) result = -1;
            if (found <= 0) continue;
            if (list->count == list->capacity) {
                list->capacity = list->capacity ? list->capacity * 2 : 64;
                list->items = realloc(list->items, list->capacity * sizeof *list->items);
            }
            texture.path = strdup(child);
            texture.size = status.st_size;
            texture.mtime = status.st_mtim.tv_sec * 1000000000LL + status.st_mtim.tv_nsec;
            list->items[list->count++] = texture;
            list->bytes += status.st_size;
        }
    }
    closedir(directory);
    return result;
}

static int byPath(const void *a, const void *b) {
    return strcmp(((const Texture *) a)->path, ((const Texture *) b)->path);
}

static void release(List *list) {
    for (size_t i = 0; i < list->count; i++) free(list->items[i].path);
    free(list->items);
}

/* The game's DXT textures, sorted by path. */
static int find(const char *game, List *list) {
    memset(list, 0, sizeof *list);
    if (walk(game, "", list)) {
        release(list);
        return -1;
    }
    qsort(list->items, list->count, sizeof *list->items, byPath);
    return 0;
}

static long long levelBytes(const Texture *texture, int target, unsigned level) {
    unsigned width = texture->width >> level, height = texture->height >> level;
    long long columns = ((width ? width : 1) + 3) / 4, rows = ((height ? height : 1) + 3) / 4;
    return columns * rows * (target == ETC2 && texture->dxt1 ? 8 : 16);
}

/* The KTX file: 64 bytes of header, then per level its size and each face's blocks. */
static long long copyBytes(const Texture *texture, int target) {
    long long bytes = 64;
    for (unsigned level = 0; level < texture->levels; level++)
        bytes += 4 + texture->faces * levelBytes(texture, target, level);
    return bytes;
}

static int copyPath(char *out, const char *game, int target, const char *relative) {
    return join(out, "%s/" COPIES "/%s/%.*s.ktx", game, FORMATS[target],
            (int) strlen(relative) - 4, relative);
}

/* Counts the copies (.ktx) and the bytes of every file under path; 0 when path is missing. */
static int tally(const char *path, long long *textures, long long *bytes) {
    struct stat status;
    if (lstat(path, &status) != 0) return 0;
    if (!S_ISDIR(status.st_mode)) {
        size_t length = strlen(path);
        if (length > 4 && strcmp(path + length - 4, ".ktx") == 0) ++*textures;
        *bytes += status.st_size;
        return 1;
    }
    DIR *directory = opendir(path);
    if (!directory) return 1;
    struct dirent *entry;
    char child[PATH_MAX];
    while ((entry = readdir(directory))) {
        if (strcmp(entry->d_name, ".") && strcmp(entry->d_name, "..")
                && snprintf(child, sizeof child, "%s/%s", path, entry->d_name) < PATH_MAX)
            tally(child, textures, bytes);
    }
    closedir(directory);
    return 1;
}

/* Deletes path and all under it; counted, each file adds to the progress. */
static int removeTree(const char *path, int counted) {
    struct stat status;
    if (lstat(path, &status) != 0) {
        if (errno == ENOENT) return 0;
        fail("%s: %s", path, strerror(errno));
        return -1;
    }
    if (S_ISDIR(status.st_mode)) {
        DIR *directory = opendir(path);
        if (!directory) {
            fail("%s: %s", path, strerror(errno));
            return -1;
        }
        int result = 0;
        struct dirent *entry;
        char child[PATH_MAX];
        while (result == 0 && (entry = readdir(directory))) {
            if (strcmp(entry->d_name, ".") && strcmp(entry->d_name, ".."))
                result = join(child, "%s/%s", path, entry->d_name)
                        ? -1 : removeTree(child, counted);
        }
        closedir(directory);
        if (result) return result;
        if (rmdir(path) != 0) {
            fail("%s: %s", path, strerror(errno));
            return -1;
        }
        return 0;
    }
    if (unlink(path) != 0) {
        fail("%s: %s", path, strerror(errno));
        return -1;
    }
    if (counted) {
        size_t length = strlen(path);
        if (length > 4 && strcmp(path + length - 4, ".ktx") == 0) add(1, 1);
        add(3, status.st_size);
    }
    return 0;
}

/* Removes the copies' folders once they hold no format's copy. */
static void tidy(const char *game) {
    char path[PATH_MAX];
    if (join(path, "%s/" COPIES, game) == 0 && rmdir(path) == 0
            && join(path, "%s/cache", game) == 0) rmdir(path);
}

/* Creates the folders above path. */
static int parents(char *path) {
    for (char *slash = strchr(path + 1, '/'); slash; slash = strchr(slash + 1, '/')) {
        *slash = 0;
        int made = mkdir(path, 0777) == 0 || errno == EEXIST;
        if (!made) fail("%s: %s", path, strerror(errno));
        *slash = '/';
        if (!made) return -1;
    }
    return 0;
}

/* Reads the source whole and writes its copy; 0 when done, else stopped or failed. */
static int convert(Work *work, const Texture *texture) {
    char source[PATH_MAX], copy[PATH_MAX], buffer[65536];
    if (join(source, "%s/%s", work->game, texture->path)
            || copyPath(copy, work->game, work->target, texture->path) || parents(copy)) return -1;
    int in = open(source, O_RDONLY);
    if (in < 0) {
        fail("%s: %s", source, strerror(errno));
        return -1;
    }
    ssize_t length = 0;
    while (!stopped(work) && (length = read(in, buffer, sizeof buffer)) > 0) add(3, length);
    int error = errno;
    close(in);
    if (stopped(work)) return -1;
    if (length < 0) {
        fail("%s: %s", source, strerror(error));
        return -1;
    }

    int out = open(copy, O_WRONLY | O_CREAT | O_TRUNC, 0666);
    if (out < 0) {
        fail("%s: %s", copy, strerror(errno));
        return -1;
    }
    static const unsigned char identifier[12] =
            { 0xAB, 'K', 'T', 'X', ' ', '1', '1', 0xBB, '\r', '\n', 0x1A, '\n' };
    unsigned format = work->target == ASTC ? 0x93B0 : texture->dxt1 ? 0x9276 : 0x9278;
    unsigned fields[13] = { 0x04030201, 0, 1, 0, format, 0x1908,
            texture->width, texture->height, 0, 0, texture->faces, texture->levels, 0 };
    unsigned char head[64];
    memcpy(head, identifier, sizeof identifier);
    for (int i = 0; i < 13; i++) put32(head + 12 + 4 * i, fields[i]);
    int ok = pwrite(out, head, sizeof head, 0) == sizeof head;
    // The blocks stay blank: only each level's size is written, the rest are holes.
    long long offset = 64;
    for (unsigned level = 0; ok && level < texture->levels; level++) {
        unsigned char size[4];
        put32(size, levelBytes(texture, work->target, level));
        ok = pwrite(out, size, 4, offset) == 4;
        offset += 4 + texture->faces * levelBytes(texture, work->target, level);
    }
    ok = ok && ftruncate(out, offset) == 0;
    error = errno;
    ok = close(out) == 0 && ok;
    if (!ok) {
        fail("%s: %s", copy, strerror(error ? error : errno));
        return -1;
    }
    add(1, 1);
    return 0;
}

static void *worker(void *argument) {
    Work *work = argument;
    while (!stopped(work)) {
        size_t next = __atomic_fetch_add(&work->next, 1, __ATOMIC_RELAXED);
        if (next >= work->list->count) break;
        // A failure stops the other threads too; a stop request stops them all by itself.
        if (convert(work, &work->list->items[next]) && !stopped(work))
            __atomic_store_n(&work->stop, 1, __ATOMIC_RELAXED);
    }
    return NULL;
}

/* Whether the copy in the target format was made from the textures found now. */
static int current(const char *game, int target, const List *list) {
    char path[PATH_MAX], line[PATH_MAX + 64];
    if (join(path, "%s/" COPIES "/%s/index.txt", game, FORMATS[target])) return 0;
    FILE *index = fopen(path, "r");
    if (!index) return 0;
    size_t i = 0;
    int same = 1;
    while (same && fgets(line, sizeof line, index)) {
        long long size, mtime;
        int start = 0;
        line[strcspn(line, "\n")] = 0;
        same = i < list->count && sscanf(line, "%lld %lld %n", &size, &mtime, &start) == 2
                && start > 0;
        if (!same) break;
        const Texture *texture = &list->items[i++];
        struct stat status;
        same = size == texture->size && mtime == texture->mtime
                && strcmp(line + start, texture->path) == 0
                && copyPath(path, game, target, texture->path) == 0
                && stat(path, &status) == 0 && status.st_size == copyBytes(texture, target);
    }
    fclose(index);
    return same && i == list->count;
}

static int writeIndex(const char *game, int target, const List *list) {
    char path[PATH_MAX], part[PATH_MAX];
    if (join(path, "%s/" COPIES "/%s/index.txt", game, FORMATS[target])
            || join(part, "%s.part", path) || parents(part)) return -1;
    FILE *index = fopen(part, "w");
    if (!index) {
        fail("%s: %s", part, strerror(errno));
        return -1;
    }
    for (size_t i = 0; i < list->count; i++)
        fprintf(index, "%lld %lld %s\n", list->items[i].size, list->items[i].mtime,
                list->items[i].path);
    if (fclose(index) != 0 || rename(part, path) != 0) {
        fail("%s: %s", path, strerror(errno));
        return -1;
    }
    return 0;
}

JNIEXPORT jlongArray JNICALL Java_org_evnerix_port_Textures_nativeProgress(JNIEnv *env,
        jclass type) {
    jlong values[5];
    for (int i = 0; i < 5; i++) values[i] = __atomic_load_n(&progress[i], __ATOMIC_RELAXED);
    jlongArray array = (*env)->NewLongArray(env, 5);
    if (array) (*env)->SetLongArrayRegion(env, array, 0, 5, values);
    return array;
}

JNIEXPORT jlongArray JNICALL Java_org_evnerix_port_Textures_nativeScan(JNIEnv *env,
        jclass type, jstring folder) {
    begin(0);
    const char *game = (*env)->GetStringUTFChars(env, folder, NULL);
    if (!game) return NULL;
    List list;
    if (find(game, &list)) {
        (*env)->ReleaseStringUTFChars(env, folder, game);
        return NULL;
    }
    jlong values[9] = { (jlong) list.count, list.bytes, 0, 0, -1, 0, 0, 0, 0 };
    for (size_t i = 0; i < list.count; i++) {
        values[2] += copyBytes(&list.items[i], ETC2);
        values[3] += copyBytes(&list.items[i], ASTC);
    }
    struct statvfs space;
    if (statvfs(game, &space) == 0) values[4] = (jlong) space.f_bavail * space.f_frsize;
    // A finished copy (one with its index) wins over an unfinished one.
    int finished = 0;
    char path[PATH_MAX];
    for (int target = ETC2; target <= ASTC; target++) {
        long long textures = 0, bytes = 0;
        if (join(path, "%s/" COPIES "/%s", game, FORMATS[target])
                || !tally(path, &textures, &bytes)) continue;
        char index[PATH_MAX];
        int done = join(index, "%s/index.txt", path) == 0 && access(index, F_OK) == 0;
        if (values[5] && (finished || !done)) continue;
        values[5] = target;
        values[6] = textures;
        values[7] = bytes;
        values[8] = done && current(game, target, &list);
        finished = done;
    }
    release(&list);
    (*env)->ReleaseStringUTFChars(env, folder, game);
    jlongArray array = (*env)->NewLongArray(env, 9);
    if (array) (*env)->SetLongArrayRegion(env, array, 0, 9, values);
    return array;
}

JNIEXPORT jint JNICALL Java_org_evnerix_port_Textures_nativeConvert(JNIEnv *env, jclass type,
        jstring folder, jint target, jint threads) {
    begin(1);
    if (target != ETC2 && target != ASTC) {
        fail("unknown target format %d", target);
        return end(FAILED);
    }
    const char *game = (*env)->GetStringUTFChars(env, folder, NULL);
    if (!game) return end(FAILED);
    List list;
    if (find(game, &list)) {
        (*env)->ReleaseStringUTFChars(env, folder, game);
        return end(FAILED);
    }
    int state = CONVERTING;
    char path[PATH_MAX], other[PATH_MAX];
    if (join(path, "%s/" COPIES "/%s", game, FORMATS[target])
            || join(other, "%s/" COPIES "/%s", game, FORMATS[ASTC + ETC2 - target])
            || removeTree(path, 0)) state = FAILED;
    if (state == CONVERTING && !stopped(NULL)) {
        set(2, list.count);
        set(4, list.bytes);
        set(0, CONVERTING);
        Work work = { game, target, &list, 0, 0 };
        // No more threads than textures.
        size_t count = threads < 1 ? 1 : (size_t) threads < list.count ? (size_t) threads
                : list.count;
        pthread_t *started = calloc(count ? count : 1, sizeof *started);
        size_t running = 0;
        while (running < count && pthread_create(&started[running], NULL, worker, &work) == 0)
            running++;
        if (!running) worker(&work);
        for (size_t i = 0; i < running; i++) pthread_join(started[i], NULL);
        free(started);
        if (work.stop) state = FAILED;
    }
    if (state == CONVERTING && stopped(NULL)) state = CANCELLED;
    if (state == CONVERTING) {
        set(0, FINISHING);
        state = writeIndex(game, target, &list) || removeTree(other, 0) ? FAILED : DONE;
    }
    if (state != DONE) {
        // Nothing of a stopped or failed conversion is left.
        removeTree(path, 0);
        tidy(game);
    }
    release(&list);
    (*env)->ReleaseStringUTFChars(env, folder, game);
    return end(state);
}

JNIEXPORT jint JNICALL Java_org_evnerix_port_Textures_nativeRemove(JNIEnv *env, jclass type,
        jstring folder) {
    begin(1);
    const char *game = (*env)->GetStringUTFChars(env, folder, NULL);
    if (!game) return end(FAILED);
    char paths[3][PATH_MAX];
    long long textures = 0, bytes = 0;
    int state = CONVERTING;
    for (int target = ETC2; target <= ASTC; target++) {
        if (join(paths[target], "%s/" COPIES "/%s", game, FORMATS[target])) state = FAILED;
        else tally(paths[target], &textures, &bytes);
    }
    set(2, textures);
    set(4, bytes);
    set(0, state);
    for (int target = ETC2; state == CONVERTING && target <= ASTC; target++)
        if (removeTree(paths[target], 1)) state = FAILED;
    tidy(game);
    (*env)->ReleaseStringUTFChars(env, folder, game);
    return end(state == CONVERTING ? DONE : FAILED);
}

JNIEXPORT void JNICALL Java_org_evnerix_port_Textures_nativeCancel(JNIEnv *env, jclass type) {
    __atomic_store_n(&cancelled, 1, __ATOMIC_RELAXED);
}

JNIEXPORT jstring JNICALL Java_org_evnerix_port_Textures_nativeMessage(JNIEnv *env,
        jclass type) {
    pthread_mutex_lock(&lock);
    jstring text = message[0] ? (*env)->NewStringUTF(env, message) : NULL;
    pthread_mutex_unlock(&lock);
    return text;
}
