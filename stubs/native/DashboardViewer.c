/*
 * STAND-IN for the native document engine (libDashboardViewer.so), which is not part of this
 * project and cannot be had. It renders nothing and computes nothing: it only lets the app's own
 * code run (it keeps each document's last reply, for the offline queue's names and edits).
 *
 * - createControllerInstance makes a CControllerProxy and ties a small state record to its
 *   CDSSController field.
 * - processRequest builds "<params.hostUrl>?<every param, URL-encoded>" and hands it to the Java
 *   callback CControllerProxy.sendRequest, which posts the query as a form to the task servlet.
 * - processData / processStreamData hand the reply text, unchanged, to
 *   CControllerProxy.returnResponse(text, success, parentKey, requestKey); the request key is
 *   the one RequestHelper registered its listener under.
 * - cancelRequest, the cache, WebDAV and subscription queries, the setters and clearCaches
 *   keep plain state (requests in flight and cancelled, items visited, the last subscription
 *   list, the settings given) and answer from it.
 * - A media file fetched with wcDataService (its first content URL) is written, as the server
 *   sent it (not encrypted), to <report store folder>/webdav/<n>/<the URL's file name>, and kept
 *   with the time stamp it was asked for; the WebDAV cache queries answer that file's path.
 *
 * Arguments arrive in the order the Java callers pass them (HttpBinaryRequestTransport):
 * processRequest(sessionKey, requestId, paramsJson, callbackName, extra[, surface]) and
 * processData(bytes, length, success, requestId, parentKey).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

typedef struct item {
    char *key;
    char *value;
    int flag;
    struct item *next;
} item;

typedef struct {
    pthread_mutex_t lock;
    item *requests;      /* request key -> task id; flag: cancelled */
    item *visited;       /* cache items marked visited */
    item *personal;      /* view key -> personal-view flag */
    char *config;
    char *login_data;
    char *subscriptions; /* last successful getSubscriptions reply */
    item *offline;       /* offline queue: timestamp -> query of a DocTransaction made offline */
    char *changes;       /* the changeData queries made offline since the last queued transaction */
    item *documents;     /* document id -> its last androidRWExecute reply, for an edit opened offline and the queue's names */
    item *replacing;     /* request key -> the queued transaction its DocTransaction replaces */
    item *fetching;      /* request key -> content URL \x1f time stamp of a wcDataService */
    item *webdav;        /* content URL -> its time stamp \x1f the cached file's path */
    int webdav_files;
    int clear_on_close;
    int max_grid_columns;
    int require_passcode;
} controller;

typedef struct {
    char *data;
    size_t len, cap;
} buffer;

static int log_priority;

/* ---- small helpers ---- */

static void buf_add(buffer *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void buf_char(buffer *b, char c) { buf_add(b, &c, 1); }

static char *dup_n(const char *s, size_t n) {
    char *r = malloc(n + 1);
    memcpy(r, s, n);
    r[n] = 0;
    return r;
}

static char *copy(const char *s) { return dup_n(s, strlen(s)); }

static item *find(item *list, const char *key) {
    for (; list; list = list->next)
        if (strcmp(list->key, key) == 0) return list;
    return NULL;
}

static item *put(item **list, const char *key, const char *value, int flag) {
    item *it = find(*list, key);
    if (!it) {
        it = calloc(1, sizeof(item));
        it->key = copy(key);
        it->next = *list;
        *list = it;
    }
    free(it->value);
    it->value = value ? copy(value) : NULL;
    it->flag = flag;
    return it;
}

/* Unlinks the item under key; the caller frees it. */
static item *take(item **list, const char *key) {
    for (item **p = list; *p; p = &(*p)->next) {
        if (strcmp((*p)->key, key) == 0) {
            item *it = *p;
            *p = it->next;
            return it;
        }
    }
    return NULL;
}

static void free_item(item *it) {
    free(it->key);
    free(it->value);
    free(it);
}

static void free_all(item **list) {
    while (*list) free_item(take(list, (*list)->key));
}

static void set_text(char **field, const char *s) {
    free(*field);
    *field = s ? copy(s) : NULL;
}

/* ---- JNI helpers ---- */

static controller *get_controller(JNIEnv *env, jobject thiz) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "CDSSController", "J");
    return (controller *) (intptr_t) (*env)->GetLongField(env, thiz, f);
}

/* Key-like strings (ids, URLs): JNI's modified UTF-8 is enough. NULL stays NULL. */
static char *chars(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = copy(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Exact UTF-8 bytes of a Java string, via String.getBytes("UTF-8"). */
static char *utf8(JNIEnv *env, jstring s, size_t *len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray a = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    *len = (size_t) (*env)->GetArrayLength(env, a);
    char *r = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, (jsize) *len, (jbyte *) r);
    r[*len] = 0;
    return r;
}

/* A Java string from UTF-8 bytes, via new String(bytes, "UTF-8"). */
static jstring from_utf8(JNIEnv *env, const char *s, size_t len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray a = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) s);
    return (*env)->NewObject(env, cls, m, a, (*env)->NewStringUTF(env, "UTF-8"));
}

static void return_response(JNIEnv *env, jobject thiz, jstring text, jboolean success,
                            jstring parentKey, jstring requestKey) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "returnResponse",
            "(Ljava/lang/String;ZLjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, m, text, success, parentKey, requestKey);
}

/* ---- the request parameters: a flat JSON object turned into a URL query ---- */

static const char *skip_ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

static void put_utf8(buffer *b, unsigned long c) {
    char u[4];
    if (c < 0x80) { buf_char(b, (char) c); return; }
    if (c < 0x800) {
        u[0] = (char) (0xC0 | (c >> 6)); u[1] = (char) (0x80 | (c & 0x3F));
        buf_add(b, u, 2);
    } else if (c < 0x10000) {
        u[0] = (char) (0xE0 | (c >> 12)); u[1] = (char) (0x80 | ((c >> 6) & 0x3F));
        u[2] = (char) (0x80 | (c & 0x3F));
        buf_add(b, u, 3);
    } else {
        u[0] = (char) (0xF0 | (c >> 18)); u[1] = (char) (0x80 | ((c >> 12) & 0x3F));
        u[2] = (char) (0x80 | ((c >> 6) & 0x3F)); u[3] = (char) (0x80 | (c & 0x3F));
        buf_add(b, u, 4);
    }
}

static unsigned long hex4(const char *p) {
    unsigned long v = 0;
    for (int i = 0; i < 4; i++) {
        char c = p[i];
        v = v * 16 + (unsigned long) (c >= 'a' ? c - 'a' + 10 : c >= 'A' ? c - 'A' + 10 : c - '0');
    }
    return v;
}

/* Decodes the JSON string at p (on its opening quote) into out; returns the position after it. */
static const char *json_string(const char *p, buffer *out) {
    for (p++; *p && *p != '"'; p++) {
        if (*p != '\\') { buf_char(out, *p); continue; }
        switch (*++p) {
            case 'b': buf_char(out, '\b'); break;
            case 'f': buf_char(out, '\f'); break;
            case 'n': buf_char(out, '\n'); break;
            case 'r': buf_char(out, '\r'); break;
            case 't': buf_char(out, '\t'); break;
            case 'u': {
                unsigned long c = hex4(p + 1);
                p += 4;
                if (c >= 0xD800 && c < 0xDC00 && p[1] == '\\' && p[2] == 'u'
                        && hex4(p + 3) >= 0xDC00 && hex4(p + 3) < 0xE000) {
                    c = 0x10000 + ((c - 0xD800) << 10) + (hex4(p + 3) - 0xDC00);
                    p += 6;
                } else if (c >= 0xD800 && c < 0xE000) {
                    c = '?'; /* a lone surrogate, as Java's UTF-8 encoder writes it */
                }
                put_utf8(out, c);
                break;
            }
            default: buf_char(out, *p); /* \" \\ \/ */
        }
    }
    return *p ? p + 1 : p;
}

/* Skips a nested object or array, returning the position after it. */
static const char *json_skip(const char *p) {
    int depth = 0;
    do {
        if (*p == '"') {
            buffer ignored = {0};
            p = json_string(p, &ignored);
            free(ignored.data);
            continue;
        }
        if (*p == '{' || *p == '[') depth++;
        else if (*p == '}' || *p == ']') depth--;
        p++;
    } while (*p && depth > 0);
    return p;
}

/* As java.net.URLEncoder does it with UTF-8. */
static void url_encode(buffer *b, const char *s, size_t n) {
    static const char hex[] = "0123456789ABCDEF";
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char) s[i];
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '.' || c == '-' || c == '*' || c == '_') {
            buf_char(b, (char) c);
        } else if (c == ' ') {
            buf_char(b, '+');
        } else {
            char e[3] = {'%', hex[c >> 4], hex[c & 15]};
            buf_add(b, e, 3);
        }
    }
}

/*
 * Appends every member of the JSON object json to query as name=value (string values decoded,
 * other values as their JSON text, null members left out, like ServerRequest.appendParam) and
 * copies out the values of taskId and hostUrl.
 */
static void params_to_query(const char *json, buffer *query, char **taskId, char **hostUrl) {
    const char *p = skip_ws(json);
    if (*p != '{') return;
    p = skip_ws(p + 1);
    while (*p == '"') {
        buffer key = {0}, value = {0};
        p = skip_ws(json_string(p, &key));
        if (*p == ':') p = skip_ws(p + 1);
        int isNull = 0;
        if (*p == '"') {
            p = json_string(p, &value);
        } else {
            const char *start = p;
            if (*p == '{' || *p == '[') p = json_skip(p);
            else while (*p && *p != ',' && *p != '}' && *p != ' ' && *p != '\n') p++;
            buf_add(&value, start, (size_t) (p - start));
            isNull = strcmp(value.data, "null") == 0;
        }
        if (!key.data) buf_add(&key, "", 0);
        if (!value.data) buf_add(&value, "", 0);
        if (!isNull) {
            if (query->len) buf_char(query, '&');
            url_encode(query, key.data, key.len);
            buf_char(query, '=');
            url_encode(query, value.data, value.len);
            if (strcmp(key.data, "taskId") == 0) set_text(taskId, value.data);
            if (strcmp(key.data, "hostUrl") == 0) set_text(hostUrl, value.data);
        }
        free(key.data);
        free(value.data);
        p = skip_ws(p);
        if (*p == ',') p = skip_ws(p + 1);
    }
}

/*
 * The offline queue. A DocTransaction made while CControllerProxy.isNetworkConnect() is false is
 * kept under a timestamp and answered {"offln":true}, with the changeData queries made offline
 * before it (param changes: queries joined by \x1d; each such changeData is answered {}) and the
 * name of its document's last androidRWExecute reply (param name); getOfflineTransaction lists the
 * queue, each document under that name.
 * submitOfflineTransaction goes to the server with the queue (param queue: timestamp \x1f query,
 * entries joined by \x1e), which commits it; a successful submit empties it.
 * deleteOfflineTransaction drops the entries its timeStamp names (joined by \x1f).
 * editOfflineTransaction sends the one entry its timeStamp names the same way; offline, it answers
 * the entry's document from its last androidRWExecute reply, with the entry's changes written into
 * its grid values. The DocTransaction that submits the edit names that entry (timestamp) and
 * replaces it, carrying its changes, or drops it once the server took it.
 */
/* The URL-decoded value of name in a query (name=value&...), or "" (caller frees). */
static char *query_param(const char *query, const char *name) {
    buffer v = {0};
    buf_add(&v, "", 0);
    size_t n = strlen(name);
    for (const char *p = query; p && *p; p = strchr(p, '&') ? strchr(p, '&') + 1 : NULL) {
        if (strncmp(p, name, n) == 0 && p[n] == '=') {
            for (p += n + 1; *p && *p != '&'; p++) {
                char h[3] = {p[1], p[1] ? p[2] : 0, 0};
                if (*p == '%' && h[0] && h[1]) { buf_char(&v, (char) strtol(h, NULL, 16)); p += 2; }
                else buf_char(&v, *p == '+' ? ' ' : *p);
            }
            break;
        }
    }
    return v.data;
}

static void buf_str(buffer *b, const char *s) { buf_add(b, s, strlen(s)); }

static void json_text(buffer *b, const char *s) {
    buf_char(b, '"');
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') buf_char(b, '\\');
        if ((unsigned char) *s >= 0x20) buf_char(b, *s);
    }
    buf_char(b, '"');
}

/* Whether an entry before upto has the same values of both params (the second may be NULL). */
static int seen_before(item *list, item *upto, const char *a, const char *va, const char *b, const char *vb) {
    int same = 0;
    for (item *it = list; it && it != upto && !same; it = it->next) {
        char *x = query_param(it->value, a), *y = b ? query_param(it->value, b) : NULL;
        same = strcmp(x, va) == 0 && (!b || strcmp(y, vb) == 0);
        free(x);
        free(y);
    }
    return same;
}

/* The queue as the app lists it: {"queue":{project:{document:{hostUrl,iServer,iServerPort,name,pending,failed}}}}. */
static void list_queue(item *queue, buffer *out) {
    buf_str(out, "{\"queue\":{");
    int firstProject = 1;
    for (item *p = queue; p; p = p->next) {
        char *project = query_param(p->value, "projectID");
        if (!seen_before(queue, p, "projectID", project, NULL, NULL)) {
            if (!firstProject) buf_char(out, ',');
            firstProject = 0;
            json_text(out, project);
            buf_str(out, ":{");
            int firstDoc = 1;
            for (item *d = p; d; d = d->next) {
                char *dp = query_param(d->value, "projectID"), *doc = query_param(d->value, "messageID");
                if (strcmp(dp, project) == 0 && !seen_before(queue, d, "projectID", project, "messageID", doc)) {
                    if (!firstDoc) buf_char(out, ',');
                    firstDoc = 0;
                    json_text(out, doc);
                    const char *keys[] = {"hostUrl", "iServer", "iServerPort", "name"};
                    for (int k = 0; k < 4; k++) {
                        char *v = query_param(d->value, keys[k]);
                        buf_str(out, k ? "," : ":{");
                        json_text(out, keys[k]);
                        buf_char(out, ':');
                        json_text(out, k == 3 && !*v ? doc : v);
                        free(v);
                    }
                    buf_str(out, ",\"pending\":[");
                    int firstEntry = 1;
                    for (item *e = d; e; e = e->next) {
                        char *ep = query_param(e->value, "projectID"), *ed = query_param(e->value, "messageID");
                        if (strcmp(ep, project) == 0 && strcmp(ed, doc) == 0) {
                            buf_str(out, firstEntry ? "{\"timestamp\":" : ",{\"timestamp\":");
                            json_text(out, e->key);
                            buf_char(out, '}');
                            firstEntry = 0;
                        }
                        free(ep);
                        free(ed);
                    }
                    buf_str(out, "],\"failed\":[]}");
                }
                free(dp);
                free(doc);
            }
            buf_char(out, '}');
        }
        free(project);
    }
    buf_str(out, "}}");
}

/* Past the JSON value at p (object, array, string or literal). */
static const char *skip_value(const char *p) {
    while (*p == ' ' || *p == ',' || *p == ':') p++;
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++) if (*p == '\\' && p[1]) p++;
        return *p ? p + 1 : p;
    }
    if (*p != '{' && *p != '[') {
        while (*p && *p != ',' && *p != '}' && *p != ']') p++;
        return p;
    }
    int depth = 0;
    for (; *p; p++) {
        if (*p == '"') { p = skip_value(p) - 1; continue; }
        if (*p == '{' || *p == '[') depth++;
        if ((*p == '}' || *p == ']') && --depth == 0) return p + 1;
    }
    return p;
}

/* The start of element n of the array that follows key after p, or NULL. */
static const char *element(const char *p, const char *key, int n) {
    p = p ? strstr(p, key) : NULL;
    p = p ? strchr(p, '[') : NULL;
    if (!p) return NULL;
    for (p++; n-- > 0 && *p && *p != ']'; ) p = skip_value(p);
    while (*p == ' ' || *p == ',') p++;
    return *p && *p != ']' ? p : NULL;
}

/* The number after "name": within [p, end), or -1. */
static long int_field(const char *p, const char *end, const char *name) {
    const char *f = strstr(p, name);
    return f && f < end ? strtol(f + strlen(name), NULL, 10) : -1;
}

/* The start of the object that holds p. */
static const char *holder(const char *doc, const char *p) {
    for (int depth = 0; p > doc; ) {
        p--;
        if (*p == '}') depth++;
        if (*p == '{' && depth-- == 0) return p;
    }
    return p;
}

/* Writes each change (changeData queries joined by \x1d: nodeKey, cells [{rowOrdinal, colOrdinal,
 * newValue}]) into the grid values ("gvs") of its node in the document's data. */
static void apply_changes(char **doc, const char *changes) {
    char *all = copy(changes), *rest = NULL;
    for (char *q = strtok_r(all, "\x1d", &rest); q; q = strtok_r(NULL, "\x1d", &rest)) {
        char *node = query_param(q, "nodeKey"), *cells = query_param(q, "cells");
        buffer k = {0};
        buf_str(&k, "\"k\":\"");
        buf_str(&k, node);
        buf_char(&k, '"');
        for (const char *cell = element(cells, "", 0); cell; ) {
            const char *end = skip_value(cell);
            long row = int_field(cell, end, "\"rowOrdinal\":"), col = int_field(cell, end, "\"colOrdinal\":");
            const char *nv = strstr(cell, "\"newValue\":");
            const char *data = strstr(*doc, "\"data\""), *at = data ? strstr(data, k.data) : NULL;
            const char *obj = at ? holder(*doc, at) : NULL, *gvs = obj ? strstr(obj, "\"gvs\"") : NULL;
            const char *r = row >= 0 && gvs && gvs < skip_value(obj) ? element(gvs, "\"items\"", (int) row) : NULL;
            const char *v = r && col >= 0 ? element(r, "\"items\"", (int) col) : NULL;
            const char *vk = v ? strstr(v, "\"v\":") : NULL;
            if (nv && nv < end && vk && vk < skip_value(v)) {
                const char *from = vk + 4, *to = skip_value(from);
                const char *nvs = nv + 11, *nve = skip_value(nvs);
                while (*nvs == ' ') nvs++;
                buffer out = {0};
                buf_add(&out, *doc, from - *doc);
                buf_add(&out, nvs, nve - nvs);
                buf_str(&out, to);
                free(*doc);
                *doc = out.data;
            }
            while (*end == ' ') end++;
            cell = *end == ',' ? end + 1 : NULL;
            while (cell && *cell == ' ') cell++;
        }
        free(k.data);
        free(node);
        free(cells);
    }
    free(all);
}

static int offline_task(JNIEnv *env, jobject thiz, controller *c, const char *taskId, buffer *query,
                        jstring requestId, jstring callbackName) {
    const char *reply = NULL;
    char *edited = NULL;
    buffer listing = {0};
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "isNetworkConnect", "()Z");
    int online = (*env)->CallBooleanMethod(env, thiz, m);
    pthread_mutex_lock(&c->lock);
    if (strcmp(taskId, "changeData") == 0 && !online) {
        /* Kept for the transaction that commits it; the cell already shows the new value. */
        buffer all = {0};
        buf_str(&all, c->changes ? c->changes : "");
        if (all.len) buf_char(&all, '\x1d');
        buf_str(&all, query->data);
        free(c->changes);
        c->changes = all.data;
        reply = "{}";
    } else if (strcmp(taskId, "DocTransaction") == 0) {
        char *queued = query_param(query->data, "timestamp");
        /* The changes of the queued entry it replaces, and offline those made since, go with the
         * transaction (param changes). */
        buffer ch = {0};
        buf_add(&ch, "", 0);
        if (find(c->offline, queued)) {
            char *prior = query_param(find(c->offline, queued)->value, "changes");
            buf_str(&ch, prior);
            free(prior);
        }
        if (!online && c->changes) {
            if (ch.len) buf_char(&ch, '\x1d');
            buf_str(&ch, c->changes);
            free(c->changes);
            c->changes = NULL;
        }
        if (ch.len) {
            buf_add(query, "&changes=", 9);
            url_encode(query, ch.data, ch.len);
        }
        free(ch.data);
        /* Offline, the name ("n") of the document held for its message goes with it (param name), as the queue lists it. */
        char *message = query_param(query->data, "messageID");
        item *held = online ? NULL : find(c->documents, message);
        if (held) {
            buffer doc = {0};
            char *docTask = NULL, *docHost = NULL;
            params_to_query(held->value, &doc, &docTask, &docHost);
            char *name = query_param(doc.data, "n");
            buf_add(query, "&name=", 6);
            url_encode(query, name, strlen(name));
            free(name);
            free(doc.data);
            free(docTask);
            free(docHost);
        }
        free(message);
        if (online && find(c->offline, queued)) {
            char *key = chars(env, requestId);
            put(&c->replacing, key, queued, 0);
            free(key);
        } else if (!online && find(c->offline, queued)) {
            put(&c->offline, queued, query->data, 0);
            reply = "{\"offln\":true}";
        } else if (!online) {
            /* Stamped with the local time, yyyy-MM-dd-HH-mm-ss, as the queue screen reads it; a later second when taken. */
            static time_t last;
            time_t t = time(NULL);
            last = t > last ? t : last + 1;
            struct tm tm;
            localtime_r(&last, &tm);
            char ts[32];
            strftime(ts, sizeof ts, "%Y-%m-%d-%H-%M-%S", &tm);
            put(&c->offline, ts, query->data, 0);
            reply = "{\"offln\":true}";
        }
        free(queued);
    } else if (strcmp(taskId, "deleteOfflineTransaction") == 0) {
        char *stamps = query_param(query->data, "timeStamp"), *rest = NULL;
        for (char *t = strtok_r(stamps, "\x1f", &rest); t; t = strtok_r(NULL, "\x1f", &rest)) {
            item *it = take(&c->offline, t);
            if (it) free_item(it);
        }
        free(stamps);
        reply = "{}";
    } else if (strcmp(taskId, "getOfflineTransaction") == 0) {
        list_queue(c->offline, &listing);
        reply = listing.data;
    } else if (strcmp(taskId, "submitOfflineTransaction") == 0) {
        buffer all = {0};
        buf_add(&all, "", 0);
        for (item *it = c->offline; it; it = it->next) {
            if (all.len) buf_char(&all, '\x1e');
            buf_add(&all, it->key, strlen(it->key));
            buf_char(&all, '\x1f');
            buf_add(&all, it->value, strlen(it->value));
        }
        buf_add(query, "&queue=", 7);
        url_encode(query, all.data, all.len);
        free(all.data);
    } else if (strcmp(taskId, "editOfflineTransaction") == 0 && !online) {
        /* Offline, the entry's document is reopened from its last reply, with the entry's changes. */
        char *stamp = query_param(query->data, "timeStamp");
        item *entry = find(c->offline, stamp);
        char *doc = entry ? query_param(entry->value, "messageID") : NULL;
        item *last = doc ? find(c->documents, doc) : NULL;
        if (last) {
            char *ch = query_param(entry->value, "changes");
            set_text(&edited, last->value);
            apply_changes(&edited, ch);
            reply = edited;
            free(ch);
        }
        free(doc);
        free(stamp);
    } else if (strcmp(taskId, "editOfflineTransaction") == 0) {
        /* The entry its timeStamp names goes to the server (param queue, as above), which reopens its document. */
        char *stamp = query_param(query->data, "timeStamp");
        buffer one = {0};
        buf_add(&one, "", 0);
        for (item *it = c->offline; it && !one.len; it = it->next) {
            if (strcmp(it->key, stamp) == 0) {
                buf_str(&one, it->key);
                buf_char(&one, '\x1f');
                buf_str(&one, it->value);
            }
        }
        buf_add(query, "&queue=", 7);
        url_encode(query, one.data, one.len);
        free(one.data);
        free(stamp);
    }
    pthread_mutex_unlock(&c->lock);
    if (reply)
        return_response(env, thiz, from_utf8(env, reply, strlen(reply)), JNI_TRUE, callbackName, requestId);
    free(listing.data);
    free(edited);
    return reply != NULL;
}

/* ---- HttpBinaryRequestTransport ---- */

JNIEXPORT jobject JNICALL
Java_com_ralrerix_android_network_HttpBinaryRequestTransport_createControllerInstance(
        JNIEnv *env, jobject thiz, jstring config, jbyteArray keyData, jint keyBytesLen,
        jboolean isKeyNewGenerated) {
    jclass cls = (*env)->FindClass(env, "com/ralrerix/android/CControllerProxy");
    if (!cls) return NULL;
    jobject proxy = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (!proxy) return NULL;
    controller *c = calloc(1, sizeof(controller));
    pthread_mutex_init(&c->lock, NULL);
    c->config = chars(env, config);
    (*env)->SetLongField(env, proxy, (*env)->GetFieldID(env, cls, "CDSSController", "J"),
            (jlong) (intptr_t) c);
    return proxy;
}

/* ---- CControllerProxy: requests and replies ---- */

/* A value marked as a local image file (the signature and photo-uploader widgets) is uploaded
 * first, through CControllerProxy.uploadImage to the request's task servlet, and the file name
 * the server answers takes its place (the value stays when the upload fails). */
static char *upload_images(JNIEnv *env, jobject thiz, char *json) {
    static const char mark[] = "\"##mstr_signature_image_path##";
    if (!strstr(json, mark)) return json;
    buffer query = {0}, out = {0};
    char *taskId = NULL, *hostUrl = NULL;
    params_to_query(json, &query, &taskId, &hostUrl);
    char *session = query_param(query.data, "sessionID");
    if (!*session) { free(session); session = query_param(query.data, "sessionState"); }
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "uploadImage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    const char *p = json, *at;
    while ((at = strstr(p, mark)) != NULL) {
        buffer value = {0};
        buf_add(&out, p, (size_t) (at - p));
        p = json_string(at, &value);
        jstring name = (*env)->CallObjectMethod(env, thiz, m, (*env)->NewStringUTF(env, value.data + sizeof mark - 2),
                (*env)->NewStringUTF(env, hostUrl ? hostUrl : ""), *session ? (*env)->NewStringUTF(env, session) : NULL);
        char *file = chars(env, name);
        json_text(&out, file ? file : value.data);
        free(file);
        free(value.data);
    }
    buf_add(&out, p, strlen(p));
    free(json);
    free(query.data);
    free(taskId);
    free(hostUrl);
    free(session);
    return out.data;
}

static void process_request(JNIEnv *env, jobject thiz, jstring sessionKey, jstring requestId,
                            jstring params, jstring callbackName) {
    controller *c = get_controller(env, thiz);
    if (!c || !requestId || !params) return;
    size_t len;
    char *json = utf8(env, params, &len);
    if (!json) return;
    json = upload_images(env, thiz, json);
    buffer query = {0};
    char *taskId = NULL, *hostUrl = NULL;
    params_to_query(json, &query, &taskId, &hostUrl);
    free(json);

    if (taskId && query.data && offline_task(env, thiz, c, taskId, &query, requestId, callbackName)) {
        /* answered from the offline queue */
    } else if (!hostUrl || !*hostUrl) {
        static const char msg[] = "{\"message\":\"The request names no server (hostUrl).\"}";
        return_response(env, thiz, from_utf8(env, msg, sizeof msg - 1), JNI_FALSE, callbackName,
                requestId);
    } else {
        buffer url = {0};
        buf_add(&url, hostUrl, strlen(hostUrl));
        buf_char(&url, strchr(hostUrl, '?') ? '&' : '?');
        buf_add(&url, query.data ? query.data : "", query.len);

        char *key = chars(env, requestId);
        pthread_mutex_lock(&c->lock);
        put(&c->requests, key, taskId ? taskId : "", 0);
        if (taskId && strcmp(taskId, "wcDataService") == 0) {
            char *urls = query_param(query.data, "contentUrls"), *stamps = query_param(query.data, "timeStamps");
            buffer v = {0};
            buf_add(&v, "", 0);
            const char *u = element(urls, "", 0), *t = element(stamps, "", 0);
            if (u && *u == '"') json_string(u, &v);
            buf_char(&v, '\x1f');
            if (t && *t == '"') json_string(t, &v);
            put(&c->fetching, key, v.data, 0);
            free(v.data);
            free(urls);
            free(stamps);
        }
        pthread_mutex_unlock(&c->lock);
        free(key);

        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "sendRequest",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, thiz, m, (*env)->NewStringUTF(env, taskId ? taskId : ""),
                from_utf8(env, url.data, url.len), requestId, callbackName, sessionKey);
        free(url.data);
    }
    free(query.data);
    free(taskId);
    free(hostUrl);
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_processRequest__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject thiz, jstring sessionKey, jstring requestId, jstring params,
        jstring callbackName, jstring extra) {
    process_request(env, thiz, sessionKey, requestId, params, callbackName);
}

/* The surface of a chart request is not drawn on: the request goes to the server like any other. */
JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_processRequest__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Object_2(
        JNIEnv *env, jobject thiz, jstring sessionKey, jstring requestId, jstring params,
        jstring callbackName, jstring extra, jobject surface) {
    process_request(env, thiz, sessionKey, requestId, params, callbackName);
}

/* The value of a string member of the engine's configuration (caller frees), or NULL. */
static char *config_text(controller *c, const char *name) {
    char *at = c->config ? strstr(c->config, name) : NULL;
    if (!at) return NULL;
    const char *p = skip_ws(at + strlen(name));
    if (*p != ':' || *(p = skip_ws(p + 1)) != '"') return NULL;
    buffer v = {0};
    buf_add(&v, "", 0);
    json_string(p, &v);
    return v.data;
}

/* Writes a fetched media file (fetch: content URL \x1f time stamp) to the WebDAV cache and keeps
 * it under its URL; returns its path (caller frees), or NULL when it can't be written. The caller
 * holds the lock. */
static char *store_webdav(controller *c, const char *fetch, const char *data, size_t len) {
    char *folder = config_text(c, "\"rsf\"");
    const char *sep = strchr(fetch, '\x1f');
    if (!folder || !sep) { free(folder); return NULL; }
    char *url = dup_n(fetch, (size_t) (sep - fetch));
    item *known = find(c->webdav, url);
    buffer path = {0};
    if (known) {
        buf_str(&path, strchr(known->value, '\x1f') + 1);
    } else {
        const char *end = url + strcspn(url, "?#"), *name = end;
        while (name > url && name[-1] != '/') name--;
        char n[24];
        snprintf(n, sizeof n, "/%d/", ++c->webdav_files);
        buf_str(&path, folder);
        buf_str(&path, "/webdav");
        mkdir(path.data, 0700);
        buf_add(&path, n, strlen(n) - 1);
        mkdir(path.data, 0700);
        buf_char(&path, '/');
        buf_add(&path, name, (size_t) (end - name));
        if (end == name) buf_str(&path, "content");
    }
    FILE *f = fopen(path.data, "wb");
    int ok = f && fwrite(data, 1, len, f) == len;
    if (f && fclose(f) != 0) ok = 0;
    if (ok) {
        buffer v = {0};
        buf_str(&v, sep + 1);
        buf_char(&v, '\x1f');
        buf_str(&v, path.data);
        put(&c->webdav, url, v.data, 0);
        free(v.data);
    } else {
        free(path.data);
        path.data = NULL;
    }
    free(url);
    free(folder);
    return path.data;
}

/* Hands one complete reply back, unless its request was cancelled. */
static void deliver(JNIEnv *env, jobject thiz, const char *data, size_t len, jboolean success,
                    jstring requestKey, jstring parentKey) {
    controller *c = get_controller(env, thiz);
    if (!c || !requestKey) return;
    char *key = chars(env, requestKey);
    pthread_mutex_lock(&c->lock);
    item *request = take(&c->requests, key);
    int cancelled = request && request->flag;
    if (request && !cancelled && success && strcmp(request->value, "getSubscriptions") == 0) {
        free(c->subscriptions);
        c->subscriptions = dup_n(data, len);
    }
    if (request && success && (strcmp(request->value, "validateTransaction") == 0 || strcmp(request->value, "DocTransaction") == 0)) {
        /* A validation or transaction that found failing rows ("frs") is handed on as a failure, with those rows. */
        char *text = dup_n(data, len);
        if (strstr(text, "\"frs\"")) success = JNI_FALSE;
        free(text);
    }
    if (request && !cancelled && success && strcmp(request->value, "androidRWExecute") == 0) {
        /* its document id: the client cache info's "cid" */
        char *text = dup_n(data, len), *oid = strstr(text, "\"cid\":\""), *end = oid ? strchr(oid + 7, '"') : NULL;
        if (end) {
            char *id = dup_n(oid + 7, end - oid - 7);
            put(&c->documents, id, text, 0);
            free(id);
        }
        free(text);
    }
    if (request && !cancelled && success && strcmp(request->value, "submitOfflineTransaction") == 0)
        free_all(&c->offline);
    item *fetched = take(&c->fetching, key);
    char *cached = NULL;
    int unstored = 0;
    if (fetched && !cancelled && success) {
        cached = store_webdav(c, fetched->value, data, len);
        unstored = !cached;
    }
    if (fetched) free_item(fetched);
    item *replaced = take(&c->replacing, key), *entry = NULL;
    if (replaced && !cancelled && success && (entry = take(&c->offline, replaced->value))) free_item(entry);
    if (replaced) free_item(replaced);
    pthread_mutex_unlock(&c->lock);
    if (request) free_item(request);
    free(key);
    if (!cancelled && cached) {
        /* the listener is told where the file is, not handed its bytes */
        buffer out = {0};
        buf_str(&out, "{\"file\":");
        json_text(&out, cached);
        buf_char(&out, '}');
        return_response(env, thiz, from_utf8(env, out.data, out.len), success, parentKey, requestKey);
        free(out.data);
    } else if (!cancelled && unstored) {
        static const char msg[] = "{\"message\":\"The media file could not be stored.\"}";
        return_response(env, thiz, from_utf8(env, msg, sizeof msg - 1), JNI_FALSE, parentKey, requestKey);
    } else if (!cancelled)
        return_response(env, thiz, from_utf8(env, data, len), success, parentKey, requestKey);
    free(cached);
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_processData(JNIEnv *env, jobject thiz, jbyteArray data,
        jint len, jboolean success, jstring requestKey, jstring parentKey) {
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (len >= 0 && len < n) n = len;
    char *bytes = malloc((size_t) n + 1);
    if (n > 0) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) bytes);
    deliver(env, thiz, bytes, (size_t) n, success, requestKey, parentKey);
    free(bytes);
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_processStreamData(JNIEnv *env, jobject thiz,
        jobject is, jint len, jboolean success, jstring requestKey, jstring parentKey) {
    buffer all = {0};
    buf_add(&all, "", 0);
    if (is) {
        jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, is), "read", "([B)I");
        jbyteArray chunk = (*env)->NewByteArray(env, 16384);
        char tmp[16384];
        jint n;
        while ((n = (*env)->CallIntMethod(env, is, read, chunk)) >= 0) {
            if ((*env)->ExceptionCheck(env)) break;
            (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) tmp);
            buf_add(&all, tmp, (size_t) n);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            static const char msg[] = "{\"message\":\"The server's reply could not be read.\"}";
            all.len = 0;
            buf_add(&all, msg, sizeof msg - 1);
            success = JNI_FALSE;
        }
    }
    deliver(env, thiz, all.data, all.len, success, requestKey, parentKey);
    free(all.data);
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_cancelRequest(JNIEnv *env, jobject thiz, jstring requestKey) {
    controller *c = get_controller(env, thiz);
    if (!c || !requestKey) return JNI_FALSE;
    char *key = chars(env, requestKey);
    pthread_mutex_lock(&c->lock);
    item *request = find(c->requests, key);
    jboolean ret = request && !request->flag;
    if (request) request->flag = 1;
    pthread_mutex_unlock(&c->lock);
    free(key);
    return ret;
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_processLoginServiceData(JNIEnv *env, jobject thiz, jstring data) {
    controller *c = get_controller(env, thiz);
    if (!c) return;
    char *s = chars(env, data);
    pthread_mutex_lock(&c->lock);
    free(c->login_data);
    c->login_data = s;
    pthread_mutex_unlock(&c->lock);
}

/* ---- CControllerProxy: settings ---- */

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_setCurrentLogPriority(JNIEnv *env, jclass cls, jint priority) {
    log_priority = priority;
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_changeConfig(JNIEnv *env, jobject thiz, jstring configId) {
    controller *c = get_controller(env, thiz);
    if (!c) return;
    char *s = chars(env, configId);
    pthread_mutex_lock(&c->lock);
    free(c->config);
    c->config = s;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_setClearOnClose(JNIEnv *env, jobject thiz, jboolean v) {
    controller *c = get_controller(env, thiz);
    if (c) c->clear_on_close = v;
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_setMaxGridColumns(JNIEnv *env, jobject thiz, jint v) {
    controller *c = get_controller(env, thiz);
    if (c) c->max_grid_columns = v;
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_setRequirePasscode(JNIEnv *env, jobject thiz, jboolean v) {
    controller *c = get_controller(env, thiz);
    if (c) c->require_passcode = v;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_setIsPersonalView(JNIEnv *env, jobject thiz,
        jstring viewKey, jboolean isPersonalized) {
    controller *c = get_controller(env, thiz);
    if (!c || !viewKey) return JNI_FALSE;
    char *key = chars(env, viewKey);
    pthread_mutex_lock(&c->lock);
    put(&c->personal, key, NULL, isPersonalized);
    pthread_mutex_unlock(&c->lock);
    free(key);
    return JNI_TRUE;
}

/* ---- CControllerProxy: caches. No document, layout or link target is ever stored here, so
 * those queries answer "not cached"; media files fetched with wcDataService are (webdav). ---- */

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_clearCaches(JNIEnv *env, jobject thiz) {
    controller *c = get_controller(env, thiz);
    if (!c) return;
    pthread_mutex_lock(&c->lock);
    free_all(&c->visited);
    set_text(&c->subscriptions, NULL);
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_clearWebDavCache(JNIEnv *env, jobject thiz) {
    controller *c = get_controller(env, thiz);
    if (!c) return JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    free_all(&c->visited);
    for (item *it = c->webdav; it; it = it->next) unlink(strchr(it->value, '\x1f') + 1);
    free_all(&c->webdav);
    pthread_mutex_unlock(&c->lock);
    return JNI_TRUE;
}

/* The cached file of this content URL, if its time stamp is stamp (any, when stamp is NULL), or "". */
static jstring webdav_file(JNIEnv *env, jobject thiz, jstring url, jstring stamp) {
    controller *c = get_controller(env, thiz);
    if (!c || !url) return (*env)->NewStringUTF(env, "");
    char *key = chars(env, url), *ts = chars(env, stamp);
    pthread_mutex_lock(&c->lock);
    item *it = find(c->webdav, key);
    char *sep = it ? strchr(it->value, '\x1f') : NULL;
    char *file = sep && (!ts || (strlen(ts) == (size_t) (sep - it->value) && strncmp(it->value, ts, strlen(ts)) == 0))
            ? copy(sep + 1) : copy("");
    pthread_mutex_unlock(&c->lock);
    jstring ret = from_utf8(env, file, strlen(file));
    free(file);
    free(key);
    free(ts);
    return ret;
}

JNIEXPORT jstring JNICALL
Java_com_ralrerix_android_CControllerProxy_getCacheInfoList(JNIEnv *env, jobject thiz,
        jstring cacheType, jstring projectID, jstring serverID, jint pid) {
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT jstring JNICALL
Java_com_ralrerix_android_CControllerProxy_checkWebDavCache(JNIEnv *env, jobject thiz, jstring id, jstring server) {
    return webdav_file(env, thiz, id, server); /* id: the content URL; server: the time stamp it was asked with */
}

JNIEXPORT jstring JNICALL
Java_com_ralrerix_android_CControllerProxy_getWebDavCachedContent(JNIEnv *env, jobject thiz, jstring detailID) {
    return webdav_file(env, thiz, detailID, NULL); /* the file is stored as it came, so no decrypted copy is made */
}

JNIEXPORT jstring JNICALL
Java_com_ralrerix_android_CControllerProxy_checkLinkTargetsCache(JNIEnv *env, jobject thiz,
        jstring linkTargetParameters, jstring serverUrl, jboolean onDemand) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jlong JNICALL
Java_com_ralrerix_android_CControllerProxy_getCachedTime(JNIEnv *env, jobject thiz, jstring cacheType,
        jstring projectFileName, jstring fileID, jint format, jstring subtypeDesc, jint standardEntry,
        jboolean canCurrent, jboolean needExactMatch) {
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_isCached(JNIEnv *env, jobject thiz, jstring cacheType,
        jstring projectFileName, jstring pid, jint format, jstring subtypeDesc, jint standardEntry,
        jboolean attachPrompt, jboolean canCurrent, jboolean needExactMatch) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_isLayoutCached(JNIEnv *env, jobject thiz, jstring serverUrl, jstring layoutKey) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_invalidateLiveCache(JNIEnv *env, jobject thiz, jstring liveID) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_removeProjectCaches(JNIEnv *env, jobject thiz, jstring cacheType,
        jstring projectID, jstring serverID, jint pid) {
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_removeLiveCache(JNIEnv *env, jobject thiz, jstring cacheType,
        jstring projectID, jstring serverID, jint pid, jstring viewKey) {
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_doneViewingContentForURL(JNIEnv *env, jobject thiz, jstring serverURL) {
    jstring file = webdav_file(env, thiz, serverURL, NULL); /* no decrypted copy to remove: true when it is cached */
    return (*env)->GetStringUTFLength(env, file) > 0;
}

static jboolean is_visited(JNIEnv *env, jobject thiz, jstring detailID) {
    controller *c = get_controller(env, thiz);
    if (!c || !detailID) return JNI_FALSE;
    char *key = chars(env, detailID);
    pthread_mutex_lock(&c->lock);
    jboolean ret = find(c->visited, key) != NULL;
    pthread_mutex_unlock(&c->lock);
    free(key);
    return ret;
}

/* An item is new until it has been visited. */
JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_isCacheItemNewWithURL(JNIEnv *env, jobject thiz,
        jstring detailID, jstring serverURL) {
    return detailID && !is_visited(env, thiz, detailID);
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_setNewRibbonTimeForCacheWithURL(JNIEnv *env, jobject thiz, jstring detailID) {
    return detailID && !is_visited(env, thiz, detailID);
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerix_android_CControllerProxy_setVisitedForCacheItemWithURL(JNIEnv *env, jobject thiz, jstring detailID) {
    controller *c = get_controller(env, thiz);
    if (!c || !detailID) return JNI_FALSE;
    char *key = chars(env, detailID);
    pthread_mutex_lock(&c->lock);
    put(&c->visited, key, NULL, 1);
    pthread_mutex_unlock(&c->lock);
    free(key);
    return JNI_TRUE;
}

/* The last subscription list the server sent (getSubscriptions), or an empty one. */
JNIEXPORT jstring JNICALL
Java_com_ralrerix_android_CControllerProxy_getSubscriptionListJSON(JNIEnv *env, jobject thiz) {
    controller *c = get_controller(env, thiz);
    jstring ret;
    if (!c) return (*env)->NewStringUTF(env, "{}");
    pthread_mutex_lock(&c->lock);
    char *s = copy(c->subscriptions ? c->subscriptions : "{}");
    pthread_mutex_unlock(&c->lock);
    ret = from_utf8(env, s, strlen(s));
    free(s);
    return ret;
}

JNIEXPORT void JNICALL
Java_com_ralrerix_android_CControllerProxy_destroy(JNIEnv *env, jobject thiz) {
    controller *c = get_controller(env, thiz);
    if (!c) return;
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz),
            "CDSSController", "J"), 0);
    free_all(&c->requests);
    free_all(&c->visited);
    free_all(&c->personal);
    free_all(&c->offline);
    free_all(&c->documents);
    free_all(&c->fetching);
    free_all(&c->webdav);
    free(c->changes);
    free(c->config);
    free(c->login_data);
    free(c->subscriptions);
    pthread_mutex_destroy(&c->lock);
    free(c);
}
