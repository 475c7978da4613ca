/*
 * SDNative: the file listing behind cn.garrerex.natives.NativeFileUtils.listFiles.
 *
 * listFiles(path, type, flag, patterns) returns the absolute paths under path whose entries are
 * regular files (type 0) or directories (type 2), from the whole tree (flag 0) or from path's own
 * entries only (flag 1). When patterns is not null, a name is listed only if one of the regular
 * expressions matches it. A path that is missing or can't be read gives an empty array.
 */
#include <jni.h>
#include <dirent.h>
#include <regex.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    char **items;
    int count;
    int capacity;
} list_t;

static void add(list_t *list, const char *path) {
    if (list->count == list->capacity) {
        list->capacity = list->capacity ? list->capacity * 2 : 64;
        list->items = realloc(list->items, list->capacity * sizeof(char *));
    }
    list->items[list->count++] = strdup(path);
}

static int matches(const char *name, regex_t *regexes, int regexCount) {
    if (regexes == NULL) {
        return 1;
    }
    for (int i = 0; i < regexCount; i++) {
        if (regexec(&regexes[i], name, 0, NULL, 0) == 0) {
            return 1;
        }
    }
    return 0;
}

static void walk(const char *dirPath, int type, int recursive, regex_t *regexes, int regexCount, list_t *list) {
    DIR *dir = opendir(dirPath);
    if (dir == NULL) {
        return;
    }
    size_t dirLength = strlen(dirPath);
    int slash = dirLength > 0 && dirPath[dirLength - 1] == '/';
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0) {
            continue;
        }
        char *child = malloc(dirLength + strlen(entry->d_name) + 2);
        strcpy(child, dirPath);
        if (!slash) {
            strcat(child, "/");
        }
        strcat(child, entry->d_name);
        struct stat st;
        if (lstat(child, &st) == 0) {
            int isDir = S_ISDIR(st.st_mode);
            int wanted = type == 2 ? isDir : S_ISREG(st.st_mode);
            if (wanted && matches(entry->d_name, regexes, regexCount)) {
                add(list, child);
            }
            if (isDir && recursive) {
                walk(child, type, recursive, regexes, regexCount, list);
            }
        }
        free(child);
    }
    closedir(dir);
}

JNIEXPORT jobjectArray JNICALL Java_cn_garrerex_natives_NativeFileUtils_listFiles(
        JNIEnv *env, jclass clazz, jstring path, jint type, jint flag, jobjectArray patterns) {
    regex_t *regexes = NULL;
    int regexCount = 0;
    if (patterns != NULL) {
        int patternCount = (*env)->GetArrayLength(env, patterns);
        regexes = calloc(patternCount > 0 ? patternCount : 1, sizeof(regex_t));
        for (int i = 0; i < patternCount; i++) {
            jstring pattern = (*env)->GetObjectArrayElement(env, patterns, i);
            if (pattern == NULL) {
                continue;
            }
            const char *text = (*env)->GetStringUTFChars(env, pattern, NULL);
            if (regcomp(&regexes[regexCount], text, REG_EXTENDED | REG_NOSUB) == 0) {
                regexCount++;
            }
            (*env)->ReleaseStringUTFChars(env, pattern, text);
            (*env)->DeleteLocalRef(env, pattern);
        }
    }

    list_t list = {NULL, 0, 0};
    const char *root = (*env)->GetStringUTFChars(env, path, NULL);
    walk(root, type, flag != 1, regexes, regexCount, &list);
    (*env)->ReleaseStringUTFChars(env, path, root);

    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray result = (*env)->NewObjectArray(env, list.count, stringClass, NULL);
    for (int i = 0; i < list.count; i++) {
        jstring item = (*env)->NewStringUTF(env, list.items[i]);
        (*env)->SetObjectArrayElement(env, result, i, item);
        (*env)->DeleteLocalRef(env, item);
        free(list.items[i]);
    }
    free(list.items);
    for (int i = 0; i < regexCount; i++) {
        regfree(&regexes[i]);
    }
    free(regexes);
    return result;
}
