/*
 * Stand-in for libdaldatia_translation, the on-device neural translation engine, which is not
 * rebuilt here. It reads the model.yml that prepare writes, loads the file under "models:" as a
 * dictionary (one "source<TAB>target" pair a line) and translates each text word by word; words
 * it lacks stay as they are. A second model, when given, translates the first one's result.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Entry { char *source; char *target; } Entry;
typedef struct Model { char *path; Entry *entries; size_t count; struct Model *next; } Model;

static Model *models = NULL;

static char *read_line(FILE *file) {
    size_t size = 0, length = 0;
    char *line = NULL;
    int c;
    while ((c = fgetc(file)) != EOF && c != '\n') {
        if (length + 2 > size) line = realloc(line, size = size * 2 + 64);
        line[length++] = (char) c;
    }
    if (c == EOF && length == 0) return NULL;
    if (!line) line = malloc(1);
    if (length && line[length - 1] == '\r') length--;
    line[length] = 0;
    return line;
}

/* Loads the dictionary that model.yml names under "models:", once per path. */
static Model *load(const char *config) {
    for (Model *model = models; model; model = model->next) if (!strcmp(model->path, config)) return model;
    FILE *file = fopen(config, "r");
    if (!file) return NULL;
    char *name = NULL, *line;
    while ((line = read_line(file))) {
        char *start = line;
        while (isspace((unsigned char) *start)) start++;
        if (!name && !strncmp(start, "models:", 7)) {
            start += 7;
            start += strspn(start, " [");
            name = strndup(start, strcspn(start, ",] "));
        }
        free(line);
    }
    fclose(file);
    if (!name || !*name) { free(name); return NULL; }
    const char *slash = strrchr(config, '/');
    size_t folder = slash ? (size_t) (slash - config + 1) : 0;
    char *path = malloc(folder + strlen(name) + 1);
    memcpy(path, config, folder);
    strcpy(path + folder, name);
    free(name);
    file = fopen(path, "r");
    free(path);
    if (!file) return NULL;
    Model *model = calloc(1, sizeof(Model));
    size_t capacity = 0;
    while ((line = read_line(file))) {
        char *tab = strchr(line, '\t');
        if (tab) {
            *tab = 0;
            if (model->count == capacity) model->entries = realloc(model->entries, (capacity = capacity * 2 + 16) * sizeof(Entry));
            model->entries[model->count].source = strdup(line);
            model->entries[model->count++].target = strdup(tab + 1);
        }
        free(line);
    }
    fclose(file);
    model->path = strdup(config);
    model->next = models;
    models = model;
    return model;
}

static const char *lookup(const Model *model, const char *word) {
    for (size_t i = 0; i < model->count; i++) if (!strcmp(model->entries[i].source, word)) return model->entries[i].target;
    for (size_t i = 0; i < model->count; i++) if (!strcasecmp(model->entries[i].source, word)) return model->entries[i].target;
    return NULL;
}

/* Word by word; punctuation around a word is kept around its translation. */
static char *translate(const Model *model, const char *text) {
    size_t size = strlen(text) * 4 + 64, length = 0;
    char *result = malloc(size);
    const char *cursor = text;
    while (*cursor) {
        size_t space = strspn(cursor, " \t\r\n");
        size_t word = strcspn(cursor + space, " \t\r\n");
        const char *start = cursor + space, *end = start + word;
        while (start < end && ispunct((unsigned char) *start)) start++;
        while (end > start && ispunct((unsigned char) end[-1])) end--;
        char *core = strndup(start, end - start);
        const char *target = *core ? lookup(model, core) : NULL;
        const char *parts[4] = { cursor, target ? target : start, end, NULL };
        size_t lengths[3] = { (size_t) (start - cursor), target ? strlen(target) : (size_t) (end - start),
                              (size_t) (cursor + space + word - end) };
        for (int i = 0; i < 3; i++) {
            while (length + lengths[i] + 1 > size) result = realloc(result, size *= 2);
            memcpy(result + length, parts[i], lengths[i]);
            length += lengths[i];
        }
        free(core);
        cursor += space + word;
    }
    result[length] = 0;
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_expo_modules_toonswitchtranslation_DaldaTiaTranslationModule_translateNative(
    JNIEnv *env, jobject self, jstring firstModel, jstring secondModel, jobjectArray texts) {
    jstring configs[2] = { firstModel, secondModel };
    Model *chain[2] = { NULL, NULL };
    for (int i = 0; i < 2 && configs[i]; i++) {
        const char *path = (*env)->GetStringUTFChars(env, configs[i], NULL);
        chain[i] = load(path);
        (*env)->ReleaseStringUTFChars(env, configs[i], path);
        if (!chain[i]) {
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "MODEL_LOAD_FAILED");
            return NULL;
        }
    }
    jsize count = (*env)->GetArrayLength(env, texts);
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (jsize i = 0; i < count; i++) {
        jstring text = (*env)->GetObjectArrayElement(env, texts, i);
        const char *source = (*env)->GetStringUTFChars(env, text, NULL);
        char *translated = translate(chain[0], source);
        if (chain[1]) {
            char *pivot = translate(chain[1], translated);
            free(translated);
            translated = pivot;
        }
        (*env)->ReleaseStringUTFChars(env, text, source);
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, translated));
        free(translated);
    }
    return result;
}

JNIEXPORT void JNICALL
Java_expo_modules_toonswitchtranslation_DaldaTiaTranslationModule_releaseNative(JNIEnv *env, jobject self) {
    while (models) {
        Model *next = models->next;
        for (size_t i = 0; i < models->count; i++) {
            free(models->entries[i].source);
            free(models->entries[i].target);
        }
        free(models->entries);
        free(models->path);
        free(models);
        models = next;
    }
}
