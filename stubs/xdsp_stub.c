/*
 * STAND-IN for the native libraries xdsp_jni (XdspNative), xhpr (XdbHelper) and jcrypto (xCrypto),
 * which this project cannot get. Not the real libraries. One source, built by the Maven build with
 * gcc into target/native/libxdsp_jni.so, and copied there as libxhpr.so and libjcrypto.so.
 * It is a TCP client of the stand-in server stubs/XdspServer.java; digests and the encrypted
 * configuration file use OpenSSL's libcrypto.
 *
 * Wire format, shared with stubs/XdspServer.java (all integers 4-byte big-endian):
 *   request : field count, then each field as its length and its bytes
 *   response: status code, data length, data bytes (status 0 is success, else a server code)
 *   requests: LOGIN user password | COLUMN dbmid | CRYPT command dbmid data | PING
 *
 * Status: every XdspNative native first clears retCode; a failure sets retCode (a client code
 * -99xx, -9999 with the server's code in errCode, or -1 for a bad handle or argument), errCode
 * and errMsg. Handles count from 1 and are never reused; -1 is failure.
 * A column's DBMID is its identity strings joined with '.' in the order that the call gives them.
 * Pools come from the conf_file that nm_get_properties reads (plain, or what
 * `openssl enc -aes-256-cbc -pbkdf2 -pass file:KEY_FILE` writes when content_type is "cipher"):
 * NAME.primary, NAME.secondary, ... NAME.tenth, each with .ip, .port, .user and .password.
 * Fast calls take a host "ip" or "ip:port" (port 9320 when absent) and keep their connection for
 * (host, user, password, first identity string) until nm_fast_close.
 *
 * Readings of parameters that the Java code leaves open:
 * - is_ssl, the SSL file paths, the sync "update" flag, _Connect's mode and the jcrypto
 *   "version" are not used: every connection is plain TCP.
 * - xCrypto.Register: userid is the user and keyinfo its password; type, pooltype and method
 *   are not used. RegisterEx: userpw holds "user/password". GetProperties: userid and userpw.
 *   All three connect to addr ("ip" or "ip:port", else the port given, else 9320) and register
 *   the column under dbname.ownname.tabname.colname, the name that later calls pass as
 *   configinfo or pool_name. Close closes the registration's connection; its next call
 *   connects again. Unregister drops the registration.
 * - hmode and algId are XdspNative's XDSP_API_HASH_ALGID_* ids.
 */
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <openssl/evp.h>

#define SOURCE_REVISION "XDSP STAND-IN NATIVE REVISION 1"
#define DEFAULT_PORT 9320
#define DEFAULT_TIMEOUT 30

#define ERR_BAD -1
#define ERR_NOHOST -9903
#define ERR_CONNECT -9908
#define ERR_READ -9912
#define ERR_WRITE -9913
#define ERR_TIMEOUT -9916
#define ERR_SERVER -9999
#define SERVER_HASH_FAIL 602

typedef struct { unsigned char *p; int n; } buf_t;

typedef struct {
	int fd;
	char *dbmid;             /* NULL for a connection that names its column on each request */
	pthread_mutex_t lock;
} conn_t;

typedef struct named {
	char *name;
	int handle;              /* 0 while closed */
	char *host, *user, *password;
	int port;
	struct named *next;
} named_t;

/* the outcome of the current call on this thread */
static __thread struct { int ret; int code; char msg[512]; } st;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static conn_t **handles;
static int handle_count;
static named_t *fast_list, *registrations;
static char **pool_keys, **pool_values;
static int pool_count;
static char last_error[512];

static void fail(int ret, int code, const char *fmt, ...)
{
	va_list ap;
	st.ret = ret;
	st.code = code;
	va_start(ap, fmt);
	vsnprintf(st.msg, sizeof st.msg, fmt, ap);
	va_end(ap);
}

static const char *server_text(int code)
{
	switch (code) {
	case 302: return "[SERVER] User ID does not exist";
	case 303: return "[SERVER] Password is not matched";
	case 304: return "[SERVER] DBMID does not exist";
	case 403: return "[SERVER] fail to decrypt";
	case 405: return "[SERVER] fail to authentication";
	case 506: return "[SERVER] invaild command";
	case 602: return "[SERVER] fail to hash";
	case 801: return "[SERVER] no masking policy";
	}
	return "[SERVER] error";
}

static char *dup_str(const char *s)
{
	return s ? strdup(s) : NULL;
}

static char *join(const char *a, const char *b, const char *c, const char *d)
{
	const char *parts[4] = { a, b, c, d };
	size_t size = 1;
	int i;
	for (i = 0; i < 4 && parts[i]; i++)
		size += strlen(parts[i]) + 1;
	char *s = calloc(1, size);
	for (i = 0; i < 4 && parts[i]; i++) {
		if (i > 0)
			strcat(s, ".");
		strcat(s, parts[i]);
	}
	return s;
}

/* ---------------------------------------------------------------- TCP and the wire format */

static int io_error(int code)
{
	int timeout = errno == EAGAIN || errno == EWOULDBLOCK || errno == EINPROGRESS;
	fail(timeout ? ERR_TIMEOUT : code, 0, "%s", timeout ? "read/write timeout" : strerror(errno));
	return -1;
}

static int send_all(int fd, const void *data, size_t n)
{
	const char *p = data;
	while (n > 0) {
		ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
		if (k <= 0)
			return io_error(ERR_WRITE);
		p += k;
		n -= k;
	}
	return 0;
}

static int recv_all(int fd, void *data, size_t n)
{
	char *p = data;
	while (n > 0) {
		ssize_t k = recv(fd, p, n, 0);
		if (k == 0) {
			fail(ERR_READ, 0, "connection closed by the server");
			return -1;
		}
		if (k < 0)
			return io_error(ERR_READ);
		p += k;
		n -= k;
	}
	return 0;
}

static void put_int(unsigned char *p, int v)
{
	uint32_t n = htonl((uint32_t) v);
	memcpy(p, &n, 4);
}

/* sends one request of count fields; the answer's data lands in out (when given) */
static int exchange(int fd, int count, const char **fields, const int *lengths, buf_t *out)
{
	uint32_t head[2];
	int i, size = 4, at = 4;
	for (i = 0; i < count; i++)
		size += 4 + (lengths && lengths[i] >= 0 ? lengths[i] : (int) strlen(fields[i]));
	unsigned char *request = malloc(size);
	put_int(request, count);
	for (i = 0; i < count; i++) {
		int n = lengths && lengths[i] >= 0 ? lengths[i] : (int) strlen(fields[i]);
		put_int(request + at, n);
		memcpy(request + at + 4, fields[i], n);
		at += 4 + n;
	}
	int sent = send_all(fd, request, size);
	free(request);
	if (sent < 0)
		return -1;
	if (recv_all(fd, head, 8) < 0)
		return -1;
	int code = (int) ntohl(head[0]);
	int n = (int) ntohl(head[1]);
	unsigned char *data = malloc(n + 1);
	if (recv_all(fd, data, n) < 0) {
		free(data);
		return -1;
	}
	if (code != 0) {
		free(data);
		fail(ERR_SERVER, code, "%s", server_text(code));
		return -1;
	}
	if (out) {
		out->p = data;
		out->n = n;
	} else {
		free(data);
	}
	return 0;
}

static int tcp_open(const char *host, int port, int timeout)
{
	struct addrinfo hints, *found;
	char service[16];
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", port);
	if (host == NULL || getaddrinfo(host, service, &hints, &found) != 0) {
		fail(ERR_NOHOST, 0, "can not find host %s", host ? host : "(null)");
		return -1;
	}
	int fd = socket(found->ai_family, SOCK_STREAM, 0);
	if (fd < 0) {
		freeaddrinfo(found);
		return io_error(ERR_CONNECT);
	}
	struct timeval tv = { timeout > 0 ? timeout : DEFAULT_TIMEOUT, 0 };
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
	if (connect(fd, found->ai_addr, found->ai_addrlen) < 0) {
		io_error(ERR_CONNECT);
		close(fd);
		freeaddrinfo(found);
		return -1;
	}
	freeaddrinfo(found);
	return fd;
}

/* connects and logs in; answers the socket or -1 */
static int open_session(const char *host, int port, int timeout, const char *user, const char *password)
{
	if (user == NULL || password == NULL) {
		fail(ERR_BAD, 0, "user or password is null");
		return -1;
	}
	int fd = tcp_open(host, port, timeout);
	if (fd < 0)
		return -1;
	const char *login[3] = { "LOGIN", user, password };
	if (exchange(fd, 3, login, NULL, NULL) < 0) {
		close(fd);
		return -1;
	}
	return fd;
}

/* ---------------------------------------------------------------- handles */

static int add_handle(int fd, const char *dbmid)
{
	conn_t *c = calloc(1, sizeof *c);
	c->fd = fd;
	c->dbmid = dup_str(dbmid);
	pthread_mutex_init(&c->lock, NULL);
	pthread_mutex_lock(&lock);
	handles = realloc(handles, (handle_count + 1) * sizeof *handles);
	handles[handle_count++] = c;
	int h = handle_count;
	pthread_mutex_unlock(&lock);
	return h;
}

/* a live handle's connection, locked for the caller; NULL and a failure otherwise */
static conn_t *take(int h)
{
	conn_t *c = NULL;
	pthread_mutex_lock(&lock);
	if (h >= 1 && h <= handle_count)
		c = handles[h - 1];
	pthread_mutex_unlock(&lock);
	if (c == NULL)
		fail(ERR_BAD, 0, "invalid handle %d", h);
	else
		pthread_mutex_lock(&c->lock);
	return c;
}

static int close_handle(int h)
{
	conn_t *c = take(h);
	if (c == NULL)
		return -1;
	pthread_mutex_lock(&lock);
	handles[h - 1] = NULL;
	pthread_mutex_unlock(&lock);
	close(c->fd);
	pthread_mutex_unlock(&c->lock);
	pthread_mutex_destroy(&c->lock);
	free(c->dbmid);
	free(c);
	return 0;
}

/* opens a handle on one column: the server must know the user and the column */
static int open_column(const char *host, int port, int timeout, const char *user, const char *password,
		const char *dbmid)
{
	int fd = open_session(host, port, timeout, user, password);
	if (fd < 0)
		return -1;
	const char *column[2] = { "COLUMN", dbmid };
	if (exchange(fd, 2, column, NULL, NULL) < 0) {
		close(fd);
		return -1;
	}
	return add_handle(fd, dbmid);
}

/* runs a server command on a handle, for its own column when dbmid is NULL */
static int crypt_on(int h, int command, const char *dbmid, const void *data, int n, buf_t *out)
{
	char cmd[16];
	conn_t *c = take(h);
	if (c == NULL)
		return -1;
	if (dbmid == NULL)
		dbmid = c->dbmid;
	if (dbmid == NULL || data == NULL) {
		pthread_mutex_unlock(&c->lock);
		fail(ERR_BAD, 0, "dbmid or data is null");
		return -1;
	}
	snprintf(cmd, sizeof cmd, "%d", command);
	const char *fields[4] = { "CRYPT", cmd, dbmid, data };
	int lengths[4] = { -1, -1, -1, n };
	int r = exchange(c->fd, 4, fields, lengths, out);
	pthread_mutex_unlock(&c->lock);
	return r;
}

/* ---------------------------------------------------------------- pools and configuration */

static int read_file(const char *path, buf_t *out)
{
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (f == NULL) {
		fail(ERR_BAD, 0, "can not read %s", path ? path : "(null)");
		return -1;
	}
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	out->p = malloc(n + 1);
	out->n = (int) fread(out->p, 1, n, f);
	out->p[out->n] = 0;
	fclose(f);
	return 0;
}

/* what `openssl enc -aes-256-cbc -pbkdf2 -pass file:KEY` writes: "Salted__", salt, cipher text */
static int decrypt_conf(const char *path, const char *key_path, buf_t *out)
{
	buf_t in, key;
	unsigned char derived[48];
	int n1 = 0, n2 = 0;
	if (read_file(path, &in) < 0)
		return -1;
	if (read_file(key_path, &key) < 0) {
		free(in.p);
		return -1;
	}
	key.n = (int) strcspn((char *) key.p, "\r\n");
	int ok = in.n >= 16 && memcmp(in.p, "Salted__", 8) == 0
		&& PKCS5_PBKDF2_HMAC((char *) key.p, key.n, in.p + 8, 8, 10000, EVP_sha256(), 48, derived);
	out->p = malloc(in.n + 1);
	if (ok) {
		EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
		ok = EVP_DecryptInit_ex(ctx, EVP_aes_256_cbc(), NULL, derived, derived + 32)
			&& EVP_DecryptUpdate(ctx, out->p, &n1, in.p + 16, in.n - 16)
			&& EVP_DecryptFinal_ex(ctx, out->p + n1, &n2);
		EVP_CIPHER_CTX_free(ctx);
	}
	free(in.p);
	free(key.p);
	if (!ok) {
		free(out->p);
		fail(ERR_BAD, 0, "can not decrypt %s with the key of %s", path, key_path);
		return -1;
	}
	out->n = n1 + n2;
	out->p[out->n] = 0;
	return 0;
}

static char *trim(char *s)
{
	while (*s == ' ' || *s == '\t')
		s++;
	char *end = s + strlen(s);
	while (end > s && (end[-1] == ' ' || end[-1] == '\t' || end[-1] == '\r'))
		*--end = 0;
	return s;
}

/* keeps the key=value lines of a properties text */
static void keep_pools(char *text)
{
	char *line, *save = NULL;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < pool_count; i++) {
		free(pool_keys[i]);
		free(pool_values[i]);
	}
	pool_count = 0;
	for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		line = trim(line);
		char *sep = strpbrk(line, "=:");
		if (*line == '#' || *line == '!' || sep == NULL)
			continue;
		*sep = 0;
		pool_keys = realloc(pool_keys, (pool_count + 1) * sizeof *pool_keys);
		pool_values = realloc(pool_values, (pool_count + 1) * sizeof *pool_values);
		pool_keys[pool_count] = strdup(trim(line));
		pool_values[pool_count++] = strdup(trim(sep + 1));
	}
	pthread_mutex_unlock(&lock);
}

static char *pool_property(const char *tier, const char *suffix)
{
	char key[512];
	char *value = NULL;
	snprintf(key, sizeof key, "%s.%s", tier, suffix);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < pool_count && value == NULL; i++)
		if (strcmp(pool_keys[i], key) == 0)
			value = strdup(pool_values[i]);
	pthread_mutex_unlock(&lock);
	return value;
}

/* the first tier of the pool that connects, as XdspConnectionManager walks them */
static int open_pool(const char *pool, const char *dbmid)
{
	static const char *tiers[] = { "primary", "secondary", "third", "fourth", "fifth",
		"sixth", "seventh", "eighth", "ninth", "tenth" };
	char tier[512];
	int h = -1;
	fail(ERR_BAD, 0, "no pool %s", pool ? pool : "(null)");
	for (int i = 0; pool && i < 10 && h < 0; i++) {
		snprintf(tier, sizeof tier, "%s.%s", pool, tiers[i]);
		char *ip = pool_property(tier, "ip");
		if (ip == NULL)
			break;
		char *port = pool_property(tier, "port");
		char *user = pool_property(tier, "user");
		char *password = pool_property(tier, "password");
		h = open_column(ip, port ? atoi(port) : DEFAULT_PORT, DEFAULT_TIMEOUT, user, password, dbmid);
		free(ip);
		free(port);
		free(user);
		free(password);
	}
	return h;
}

/* ---------------------------------------------------------------- named connections */

static named_t *find_named(named_t *list, const char *name)
{
	for (; list; list = list->next)
		if (name && strcmp(list->name, name) == 0)
			return list;
	return NULL;
}

static named_t *add_named(named_t **list, const char *name, int h)
{
	named_t *n = calloc(1, sizeof *n);
	n->name = strdup(name);
	n->handle = h;
	n->next = *list;
	*list = n;
	return n;
}

/* unlinks a name, under the lock; answers its handle (0 when closed), -1 when absent */
static int drop_named(named_t **list, const char *name)
{
	for (named_t **p = list; *p; p = &(*p)->next) {
		if (strcmp((*p)->name, name) == 0) {
			named_t *n = *p;
			int h = n->handle;
			*p = n->next;
			free(n->name);
			free(n->host);
			free(n->user);
			free(n->password);
			free(n);
			return h;
		}
	}
	return -1;
}

/* host is "ip" or "ip:port"; answers the ip, and the port in *port */
static char *split_host(const char *host, int *port)
{
	char *ip = strdup(host);
	char *colon = strrchr(ip, ':');
	if (colon) {
		*colon = 0;
		*port = atoi(colon + 1);
	}
	return ip;
}

static int fast_crypt(const char *host, const char *user, const char *password, const char *first,
		const char *second, int command, const void *data, int n, buf_t *out)
{
	if (host == NULL || first == NULL || second == NULL) {
		fail(ERR_BAD, 0, "host or dbmid is null");
		return -1;
	}
	char *key = join(host, user ? user : "", password ? password : "", first);
	char *dbmid = join(first, second, NULL, NULL);
	pthread_mutex_lock(&lock);
	named_t *fast = find_named(fast_list, key);
	int h = fast ? fast->handle : 0;
	pthread_mutex_unlock(&lock);
	if (h == 0) {
		int port = DEFAULT_PORT;
		char *ip = split_host(host, &port);
		int fd = open_session(ip, port, DEFAULT_TIMEOUT, user, password);
		free(ip);
		if (fd >= 0) {
			h = add_handle(fd, NULL);
			pthread_mutex_lock(&lock);
			add_named(&fast_list, key, h);
			pthread_mutex_unlock(&lock);
		}
	}
	int r = h > 0 ? crypt_on(h, command, dbmid, data, n, out) : -1;
	free(key);
	free(dbmid);
	return r;
}

static int fast_close(const char *host, const char *user, const char *password, const char *first)
{
	if (host == NULL || first == NULL) {
		fail(ERR_BAD, 0, "host or dbmid is null");
		return -1;
	}
	char *key = join(host, user ? user : "", password ? password : "", first);
	pthread_mutex_lock(&lock);
	int h = drop_named(&fast_list, key);
	pthread_mutex_unlock(&lock);
	if (h < 0)
		fail(ERR_BAD, 0, "no fast connection for %s", key);
	else
		close_handle(h);
	free(key);
	return h < 0 ? -1 : 0;
}

/* ---------------------------------------------------------------- digests */

static const EVP_MD *digest_of(int alg)
{
	switch (alg) {
	case 2: return EVP_md5();
	case 3: return EVP_sha1();
	case 5: return EVP_ripemd160();
	case 6: return EVP_sha256();
	}
	return NULL;    /* MD2 (1) and HAS160 (4) are not offered by OpenSSL */
}

/* the digest, raw or as Base64 text */
static int digest(int alg, const void *data, int n, int base64, buf_t *out)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int size = 0;
	const EVP_MD *type = digest_of(alg);
	if (type == NULL || data == NULL || !EVP_Digest(data, n, md, &size, type, NULL)) {
		fail(ERR_SERVER, SERVER_HASH_FAIL, "%s (algorithm id %d)", server_text(SERVER_HASH_FAIL), alg);
		return -1;
	}
	out->p = malloc(4 * size / 3 + 8);
	if (base64) {
		out->n = EVP_EncodeBlock(out->p, md, size);
	} else {
		memcpy(out->p, md, size);
		out->n = size;
	}
	return 0;
}

/* ---------------------------------------------------------------- JNI helpers */

static char *jstr(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

/* four identity strings joined with '.', the DBMID of a column; NULL when one is null */
static char *jjoin(JNIEnv *env, jstring a, jstring b, jstring c, jstring d)
{
	if (a == NULL || b == NULL || c == NULL || d == NULL)
		return NULL;
	char *pa = jstr(env, a), *pb = jstr(env, b), *pc = jstr(env, c), *pd = jstr(env, d);
	char *joined = join(pa, pb, pc, pd);
	free(pa);
	free(pb);
	free(pc);
	free(pd);
	return joined;
}

/* the bytes of a Java array (n of them when n >= 0), NUL-terminated; NULL for a null array */
static unsigned char *jarr(JNIEnv *env, jbyteArray a, int *n)
{
	if (a == NULL)
		return NULL;
	int size = (*env)->GetArrayLength(env, a);
	if (*n < 0 || *n > size)
		*n = size;
	unsigned char *p = malloc(*n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *) p);
	p[*n] = 0;
	return p;
}

/* the result as a Java array (NULL after a failure), freeing it */
static jbyteArray to_java(JNIEnv *env, int r, buf_t *b)
{
	if (r < 0)
		return NULL;
	jbyteArray a = (*env)->NewByteArray(env, b->n);
	(*env)->SetByteArrayRegion(env, a, 0, b->n, (jbyte *) b->p);
	free(b->p);
	return a;
}

/* UTF-8 bytes of a Java string, through String.getBytes */
static unsigned char *jtext(JNIEnv *env, jstring s, int *n)
{
	if (s == NULL)
		return NULL;
	jclass cls = (*env)->GetObjectClass(env, s);
	jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray a = (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
	*n = -1;
	return jarr(env, a, n);
}

/* a Java string of UTF-8 bytes (NULL after a failure), freeing them */
static jstring to_jstring(JNIEnv *env, int r, buf_t *b)
{
	jbyteArray a = to_java(env, r, b);
	if (a == NULL)
		return NULL;
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	return (*env)->NewObject(env, cls, ctor, a, (*env)->NewStringUTF(env, "UTF-8"));
}

/* ---------------------------------------------------------------- XdspNative (xdsp_jni) */

#define XN(name) Java_com_nortevia_xdbe_XdspNative_##name

static void begin(JNIEnv *env, jclass cls)
{
	st.ret = 0;
	st.code = 0;
	st.msg[0] = 0;
	(*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "retCode", "I"), 0);
}

/* copies a failure into XdspNative's status fields */
static void report(JNIEnv *env, jclass cls)
{
	if (st.ret == 0)
		return;
	(*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "retCode", "I"), st.ret);
	(*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "errCode", "I"), st.code);
	(*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "errMsg", "Ljava/lang/String;"),
		(*env)->NewStringUTF(env, st.msg));
}

JNIEXPORT jstring JNICALL XN(nm_1get_1source_1revision)(JNIEnv *env, jclass cls)
{
	begin(env, cls);
	return (*env)->NewStringUTF(env, SOURCE_REVISION);
}

JNIEXPORT jbyteArray JNICALL XN(nm_1decrypt_1conf)(JNIEnv *env, jclass cls, jstring file, jstring key)
{
	buf_t b;
	begin(env, cls);
	char *f = jstr(env, file), *k = jstr(env, key);
	int r = decrypt_conf(f, k, &b);
	free(f);
	free(k);
	report(env, cls);
	return to_java(env, r, &b);
}

JNIEXPORT jstring JNICALL XN(nm_1get_1dbmid)(JNIEnv *env, jclass cls, jstring a, jstring b, jstring c, jstring d)
{
	begin(env, cls);
	char *dbmid = jjoin(env, a, b, c, d);
	if (dbmid == NULL) {
		fail(ERR_BAD, 0, "dbmid part is null");
		report(env, cls);
		return NULL;
	}
	jstring s = (*env)->NewStringUTF(env, dbmid);
	free(dbmid);
	return s;
}

JNIEXPORT jint JNICALL XN(nm_1connect)(JNIEnv *env, jclass cls, jstring host, jint port, jint is_ssl, jint timeout,
		jstring cert, jstring key, jstring user, jstring auth)
{
	begin(env, cls);
	char *h = jstr(env, host), *u = jstr(env, user), *p = jstr(env, auth);
	int fd = open_session(h, port, timeout, u, p);
	free(h);
	free(u);
	free(p);
	report(env, cls);
	return fd < 0 ? -1 : add_handle(fd, NULL);
}

static void close_native(JNIEnv *env, jclass cls, jint h)
{
	begin(env, cls);
	close_handle(h);
	report(env, cls);
}

JNIEXPORT void JNICALL XN(nm_1close)(JNIEnv *env, jclass cls, jint h)
{
	close_native(env, cls, h);
}

JNIEXPORT void JNICALL XN(nm_1batch_1close)(JNIEnv *env, jclass cls, jint h)
{
	close_native(env, cls, h);
}

JNIEXPORT void JNICALL XN(nm_1sync_1close)(JNIEnv *env, jclass cls, jint h)
{
	close_native(env, cls, h);
}

JNIEXPORT jbyteArray JNICALL XN(nm_1request)(JNIEnv *env, jclass cls, jint h, jint option, jint command,
		jstring dbmid, jbyteArray data, jint n)
{
	buf_t b;
	begin(env, cls);
	char *d = jstr(env, dbmid);
	unsigned char *in = jarr(env, data, &n);
	int r = d ? crypt_on(h, command, d, in, n, &b) : (fail(ERR_BAD, 0, "dbmid is null"), -1);
	free(d);
	free(in);
	report(env, cls);
	return to_java(env, r, &b);
}

JNIEXPORT jint JNICALL XN(nm_1ping_1request)(JNIEnv *env, jclass cls, jint h, jint timeout)
{
	begin(env, cls);
	conn_t *c = take(h);
	if (c != NULL) {
		const char *ping[1] = { "PING" };
		exchange(c->fd, 1, ping, NULL, NULL);
		pthread_mutex_unlock(&c->lock);
	}
	report(env, cls);
	return st.ret;
}

JNIEXPORT jint JNICALL XN(nm_1get_1properties)(JNIEnv *env, jclass cls, jstring conf, jstring key,
		jstring content_type, jstring update_time, jstring encrypt_switch, jstring log_path, jstring log_switch,
		jstring data_path)
{
	buf_t b;
	begin(env, cls);
	char *f = jstr(env, conf), *k = jstr(env, key), *t = jstr(env, content_type);
	int r = t && strcmp(t, "cipher") == 0 ? decrypt_conf(f, k, &b) : read_file(f, &b);
	if (r == 0) {
		keep_pools((char *) b.p);
		free(b.p);
	}
	free(f);
	free(k);
	free(t);
	report(env, cls);
	return r;
}

JNIEXPORT jbyteArray JNICALL XN(hash)(JNIEnv *env, jclass cls, jint alg, jbyteArray data, jint n)
{
	buf_t b;
	begin(env, cls);
	unsigned char *in = jarr(env, data, &n);
	int r = digest(alg, in, n, 1, &b);
	free(in);
	report(env, cls);
	return to_java(env, r, &b);
}

/* opens a handle on the column that four identity strings name */
static int open_joined(JNIEnv *env, jstring host, int port, int timeout, jstring user, jstring auth,
		jstring a, jstring b, jstring c, jstring d)
{
	char *ph = jstr(env, host), *pu = jstr(env, user), *pp = jstr(env, auth);
	char *dbmid = jjoin(env, a, b, c, d);
	int h = dbmid ? open_column(ph, port, timeout, pu, pp, dbmid) : (fail(ERR_BAD, 0, "dbmid part is null"), -1);
	free(ph);
	free(pu);
	free(pp);
	free(dbmid);
	return h;
}

static jint connect_column(JNIEnv *env, jclass cls, jstring host, jint port, jint timeout, jstring user,
		jstring auth, jstring a, jstring b, jstring c, jstring d)
{
	begin(env, cls);
	int h = open_joined(env, host, port, timeout, user, auth, a, b, c, d);
	report(env, cls);
	return h;
}

static jint connect_pool(JNIEnv *env, jclass cls, jstring pool, jstring a, jstring b, jstring c, jstring d)
{
	begin(env, cls);
	char *pn = jstr(env, pool), *dbmid = jjoin(env, a, b, c, d);
	int h = dbmid ? open_pool(pn, dbmid) : (fail(ERR_BAD, 0, "dbmid part is null"), -1);
	free(pn);
	free(dbmid);
	report(env, cls);
	return h;
}

JNIEXPORT jint JNICALL XN(nm_1batch_1connect)(JNIEnv *env, jclass cls, jstring host, jint port, jint is_ssl,
		jint timeout, jstring cert, jstring key, jstring user, jstring auth, jstring dbname, jstring ip,
		jstring conf, jstring key2)
{
	return connect_column(env, cls, host, port, timeout, user, auth, dbname, ip, conf, key2);
}

JNIEXPORT jint JNICALL XN(nm_1sync_1connect)(JNIEnv *env, jclass cls, jstring host, jint port, jint update,
		jstring user, jstring auth, jstring ip, jstring conf, jstring key, jstring table)
{
	return connect_column(env, cls, host, port, DEFAULT_TIMEOUT, user, auth, ip, conf, key, table);
}

JNIEXPORT jint JNICALL XN(nm_1batch_1connect_1pool)(JNIEnv *env, jclass cls, jstring pool, jstring a, jstring b,
		jstring c, jstring d)
{
	return connect_pool(env, cls, pool, a, b, c, d);
}

JNIEXPORT jint JNICALL XN(nm_1sync_1connect_1pool)(JNIEnv *env, jclass cls, jstring pool, jstring a, jstring b,
		jstring c, jstring d)
{
	return connect_pool(env, cls, pool, a, b, c, d);
}

static jbyteArray handle_request(JNIEnv *env, jclass cls, jint h, int command, jbyteArray data, jint n)
{
	buf_t b;
	begin(env, cls);
	unsigned char *in = jarr(env, data, &n);
	int r = crypt_on(h, command, NULL, in, n, &b);
	free(in);
	report(env, cls);
	return to_java(env, r, &b);
}

#define HANDLE_REQUEST(name, command) \
	JNIEXPORT jbyteArray JNICALL XN(name)(JNIEnv *env, jclass cls, jint h, jbyteArray data, jint n) \
	{ \
		return handle_request(env, cls, h, command, data, n); \
	}

HANDLE_REQUEST(nm_1batch_1encrypt, 10)
HANDLE_REQUEST(nm_1batch_1decrypt, 20)
HANDLE_REQUEST(nm_1batch_1masking, 70)
HANDLE_REQUEST(nm_1batch_1encrypt64, 11)
HANDLE_REQUEST(nm_1batch_1decrypt64, 21)
HANDLE_REQUEST(nm_1batch_1masking64, 71)
HANDLE_REQUEST(nm_1sync_1encrypt, 10)
HANDLE_REQUEST(nm_1sync_1decrypt, 20)
HANDLE_REQUEST(nm_1sync_1masking, 70)
HANDLE_REQUEST(nm_1sync_1encrypt64, 11)
HANDLE_REQUEST(nm_1sync_1decrypt64, 21)
HANDLE_REQUEST(nm_1sync_1masking64, 71)

static jbyteArray fast_request(JNIEnv *env, jclass cls, jstring host, jstring user, jstring auth, jstring first,
		jstring second, int command, jbyteArray data, jint n)
{
	buf_t b;
	begin(env, cls);
	char *ph = jstr(env, host), *pu = jstr(env, user), *pp = jstr(env, auth);
	char *pf = jstr(env, first), *ps = jstr(env, second);
	unsigned char *in = jarr(env, data, &n);
	int r = fast_crypt(ph, pu, pp, pf, ps, command, in, n, &b);
	free(ph);
	free(pu);
	free(pp);
	free(pf);
	free(ps);
	free(in);
	report(env, cls);
	return to_java(env, r, &b);
}

#define FAST_REQUEST(name, command) \
	JNIEXPORT jbyteArray JNICALL XN(name)(JNIEnv *env, jclass cls, jstring host, jstring user, jstring auth, \
			jstring first, jstring second, jbyteArray data, jint n) \
	{ \
		return fast_request(env, cls, host, user, auth, first, second, command, data, n); \
	}

FAST_REQUEST(nm_1fast_1batch_1encrypt64, 11)
FAST_REQUEST(nm_1fast_1batch_1decrypt64, 21)
FAST_REQUEST(nm_1fast_1sync_1encrypt64, 11)
FAST_REQUEST(nm_1fast_1sync_1decrypt64, 21)

JNIEXPORT jint JNICALL XN(nm_1fast_1close)(JNIEnv *env, jclass cls, jstring host, jstring user, jstring auth,
		jstring first)
{
	begin(env, cls);
	char *ph = jstr(env, host), *pu = jstr(env, user), *pp = jstr(env, auth), *pf = jstr(env, first);
	int r = fast_close(ph, pu, pp, pf);
	free(ph);
	free(pu);
	free(pp);
	free(pf);
	report(env, cls);
	return r;
}

/* ---------------------------------------------------------------- XdbHelper (xhpr) */

#define XH(name) Java_com_nortevia_xdbe_XdbHelper_##name

JNIEXPORT void JNICALL XH(_1Startup)(JNIEnv *env, jclass cls)
{
	/* nothing to prepare: connections open on _Connect */
}

JNIEXPORT void JNICALL XH(_1Shutdown)(JNIEnv *env, jclass cls)
{
	for (int h = 1; h <= handle_count; h++)
		if (handles[h - 1] != NULL)
			close_handle(h);
}

JNIEXPORT jint JNICALL XH(_1Connect)(JNIEnv *env, jclass cls, jint mode, jstring addr, jint port, jstring user,
		jstring password, jstring dbname, jstring ownname, jstring tabname, jstring colname)
{
	return open_joined(env, addr, port, DEFAULT_TIMEOUT, user, password, dbname, ownname, tabname, colname);
}

JNIEXPORT void JNICALL XH(_1Close)(JNIEnv *env, jclass cls, jint h)
{
	close_handle(h);
}

static jstring text_request(JNIEnv *env, jint h, int command, jstring text)
{
	buf_t b;
	int n;
	unsigned char *in = jtext(env, text, &n);
	int r = crypt_on(h, command, NULL, in, n, &b);
	free(in);
	return to_jstring(env, r, &b);
}

JNIEXPORT jstring JNICALL XH(_1Encrypt)(JNIEnv *env, jclass cls, jint h, jstring plain)
{
	return text_request(env, h, 11, plain);
}

JNIEXPORT jstring JNICALL XH(_1Decrypt)(JNIEnv *env, jclass cls, jint h, jstring cipher)
{
	return text_request(env, h, 21, cipher);
}

static jstring text_digest(JNIEnv *env, jint alg, jstring text)
{
	buf_t b;
	int n;
	unsigned char *in = jtext(env, text, &n);
	int r = digest(alg, in, n, 1, &b);
	free(in);
	return to_jstring(env, r, &b);
}

JNIEXPORT jstring JNICALL XH(_1Hash)(JNIEnv *env, jclass cls, jint alg, jstring plain)
{
	return text_digest(env, alg, plain);
}

/* ---------------------------------------------------------------- xCrypto (jcrypto) */

#define XC(name) Java_com_nortevia_xdbe_xCrypto_##name

/* keeps the failure of this call for GetLastError; answers r */
static int remember(int r)
{
	if (r < 0) {
		pthread_mutex_lock(&lock);
		snprintf(last_error, sizeof last_error, "%s", st.msg);
		pthread_mutex_unlock(&lock);
	}
	return r;
}

JNIEXPORT jint JNICALL XC(SetLibPath)(JNIEnv *env, jclass cls, jstring path)
{
	char *p = jstr(env, path);
	void *lib = p ? dlopen(p, RTLD_NOW) : NULL;
	if (lib == NULL)
		fail(ERR_BAD, 0, "%s", p ? dlerror() : "library path is null");
	free(p);
	return remember(lib ? 0 : -1);
}

static jint register_column(JNIEnv *env, jstring addr, int port, const char *user, const char *password,
		jstring dbname, jstring ownname, jstring tabname, jstring colname)
{
	char *pa = jstr(env, addr), *name = jjoin(env, dbname, ownname, tabname, colname);
	int h = -1;
	if (pa == NULL || name == NULL) {
		fail(ERR_BAD, 0, "address or column is null");
	} else {
		port = port > 0 ? port : DEFAULT_PORT;
		char *ip = split_host(pa, &port);
		h = open_column(ip, port, DEFAULT_TIMEOUT, user, password, name);
		if (h > 0) {
			pthread_mutex_lock(&lock);
			int old = drop_named(&registrations, name);
			named_t *reg = add_named(&registrations, name, h);
			reg->host = ip;
			reg->port = port;
			reg->user = dup_str(user);
			reg->password = dup_str(password);
			pthread_mutex_unlock(&lock);
			if (old > 0)
				close_handle(old);
		} else {
			free(ip);
		}
	}
	free(pa);
	free(name);
	return remember(h > 0 ? 0 : -1);
}

JNIEXPORT jint JNICALL XC(GetProperties)(JNIEnv *env, jclass cls, jstring addr, jstring userid, jstring userpw,
		jstring dbname, jstring ownname, jstring tabname, jstring colname, jstring version)
{
	char *u = jstr(env, userid), *p = jstr(env, userpw);
	jint r = register_column(env, addr, 0, u, p, dbname, ownname, tabname, colname);
	free(u);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL XC(Register)(JNIEnv *env, jclass cls, jstring addr, jint port, jstring userid, jint type,
		jstring pooltype, jint method, jstring dbname, jstring ownname, jstring tabname, jstring colname,
		jstring keyinfo, jstring version)
{
	char *u = jstr(env, userid), *p = jstr(env, keyinfo);
	jint r = register_column(env, addr, port, u, p, dbname, ownname, tabname, colname);
	free(u);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL XC(RegisterEx)(JNIEnv *env, jclass cls, jstring addr, jint port, jstring userpw,
		jstring dbname, jstring ownname, jstring tabname, jstring colname, jstring version)
{
	char *u = jstr(env, userpw);
	char *p = u ? strchr(u, '/') : NULL;
	if (p)
		*p++ = 0;
	jint r = register_column(env, addr, port, u, p, dbname, ownname, tabname, colname);
	free(u);
	return r;
}

JNIEXPORT jint JNICALL XC(Unregister)(JNIEnv *env, jclass cls, jstring configinfo)
{
	char *name = jstr(env, configinfo);
	pthread_mutex_lock(&lock);
	int h = name ? drop_named(&registrations, name) : -1;
	pthread_mutex_unlock(&lock);
	if (h < 0)
		fail(ERR_BAD, 0, "not registered: %s", name ? name : "(null)");
	else if (h > 0)
		close_handle(h);
	free(name);
	return remember(h < 0 ? -1 : 0);
}

JNIEXPORT void JNICALL XC(Close)(JNIEnv *env, jclass cls, jstring configinfo)
{
	char *name = jstr(env, configinfo);
	pthread_mutex_lock(&lock);
	named_t *reg = find_named(registrations, name);
	int h = reg ? reg->handle : 0;
	if (reg)
		reg->handle = 0;
	pthread_mutex_unlock(&lock);
	if (h > 0)
		close_handle(h);
	free(name);
}

/* a command on the registration that configinfo names, connecting again after Close */
static int registered(JNIEnv *env, jstring configinfo, int command, const void *data, int n, buf_t *out)
{
	char *name = jstr(env, configinfo);
	char *host = NULL, *user = NULL, *password = NULL;
	int port = 0;
	pthread_mutex_lock(&lock);
	named_t *reg = find_named(registrations, name);
	int h = reg ? reg->handle : -1;
	if (h == 0) {
		host = dup_str(reg->host);
		user = dup_str(reg->user);
		password = dup_str(reg->password);
		port = reg->port;
	}
	pthread_mutex_unlock(&lock);
	if (h < 0)
		fail(ERR_BAD, 0, "not registered: %s", name ? name : "(null)");
	if (h == 0) {
		h = open_column(host, port, DEFAULT_TIMEOUT, user, password, name);
		pthread_mutex_lock(&lock);
		reg = find_named(registrations, name);
		if (reg && h > 0)
			reg->handle = h;
		pthread_mutex_unlock(&lock);
		free(host);
		free(user);
		free(password);
	}
	int r = h > 0 ? crypt_on(h, command, NULL, data, n, out) : -1;
	free(name);
	return remember(r);
}

static jbyteArray bytes_request(JNIEnv *env, jstring configinfo, int command, jbyteArray data)
{
	buf_t b;
	int n = -1;
	unsigned char *in = jarr(env, data, &n);
	int r = in ? registered(env, configinfo, command, in, n, &b) : remember((fail(ERR_BAD, 0, "input is null"), -1));
	free(in);
	return to_java(env, r, &b);
}

static jbyteArray bytes_digest(JNIEnv *env, int alg, jbyteArray data, int base64)
{
	buf_t b;
	int n = -1;
	unsigned char *in = jarr(env, data, &n);
	int r = remember(digest(alg, in, n, base64, &b));
	free(in);
	return to_java(env, r, &b);
}

JNIEXPORT jbyteArray JNICALL XC(EncryptBin)(JNIEnv *env, jclass cls, jstring configinfo, jbyteArray plain)
{
	return bytes_request(env, configinfo, 10, plain);
}

JNIEXPORT jbyteArray JNICALL XC(DecryptBin)(JNIEnv *env, jclass cls, jstring configinfo, jbyteArray cipher)
{
	return bytes_request(env, configinfo, 20, cipher);
}

JNIEXPORT jbyteArray JNICALL XC(HashBin)(JNIEnv *env, jclass cls, jint alg, jbyteArray plain)
{
	return bytes_digest(env, alg, plain, 0);
}

JNIEXPORT jbyteArray JNICALL XC(Encrypt__Ljava_lang_String_2_3B)(JNIEnv *env, jclass cls, jstring configinfo,
		jbyteArray plain)
{
	return bytes_request(env, configinfo, 11, plain);
}

JNIEXPORT jbyteArray JNICALL XC(Decrypt__Ljava_lang_String_2_3B)(JNIEnv *env, jclass cls, jstring configinfo,
		jbyteArray cipher)
{
	return bytes_request(env, configinfo, 21, cipher);
}

JNIEXPORT jbyteArray JNICALL XC(Hash__I_3B)(JNIEnv *env, jclass cls, jint alg, jbyteArray plain)
{
	return bytes_digest(env, alg, plain, 1);
}

/* each element through one of the calls above; NULL when any of them fails */
static jobjectArray each(JNIEnv *env, jstring configinfo, int command, jint alg, jobjectArray items)
{
	if (items == NULL)
		return NULL;
	int count = (*env)->GetArrayLength(env, items);
	jobjectArray out = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
	for (int i = 0; i < count; i++) {
		jbyteArray item = (*env)->GetObjectArrayElement(env, items, i);
		jbyteArray r = command ? bytes_request(env, configinfo, command, item) : bytes_digest(env, alg, item, 1);
		if (r == NULL)
			return NULL;
		(*env)->SetObjectArrayElement(env, out, i, r);
		(*env)->DeleteLocalRef(env, item);
		(*env)->DeleteLocalRef(env, r);
	}
	return out;
}

JNIEXPORT jobjectArray JNICALL XC(Encrypt__Ljava_lang_String_2_3_3B)(JNIEnv *env, jclass cls, jstring configinfo,
		jobjectArray plain)
{
	return each(env, configinfo, 11, 0, plain);
}

JNIEXPORT jobjectArray JNICALL XC(Decrypt__Ljava_lang_String_2_3_3B)(JNIEnv *env, jclass cls, jstring configinfo,
		jobjectArray cipher)
{
	return each(env, configinfo, 21, 0, cipher);
}

JNIEXPORT jobjectArray JNICALL XC(Hash__I_3_3B)(JNIEnv *env, jclass cls, jint alg, jobjectArray plain)
{
	return each(env, NULL, 0, alg, plain);
}

static jstring string_request(JNIEnv *env, jstring pool_name, int command, jstring text)
{
	buf_t b;
	int n;
	unsigned char *in = jtext(env, text, &n);
	int r = in ? registered(env, pool_name, command, in, n, &b) : remember((fail(ERR_BAD, 0, "input is null"), -1));
	free(in);
	return to_jstring(env, r, &b);
}

JNIEXPORT jstring JNICALL XC(FastEncrypt)(JNIEnv *env, jclass cls, jstring pool_name, jstring plain)
{
	return string_request(env, pool_name, 11, plain);
}

JNIEXPORT jstring JNICALL XC(FastDecrypt)(JNIEnv *env, jclass cls, jstring pool_name, jstring cipher)
{
	return string_request(env, pool_name, 21, cipher);
}

JNIEXPORT jstring JNICALL XC(FastHash)(JNIEnv *env, jclass cls, jint alg, jstring plain)
{
	jstring s = text_digest(env, alg, plain);
	remember(s ? 0 : -1);
	return s;
}

JNIEXPORT jbyteArray JNICALL XC(GetLastError)(JNIEnv *env, jclass cls)
{
	buf_t b;
	pthread_mutex_lock(&lock);
	b.p = (unsigned char *) strdup(last_error);
	pthread_mutex_unlock(&lock);
	b.n = (int) strlen((char *) b.p);
	return to_java(env, 0, &b);
}

JNIEXPORT jbyteArray JNICALL XC(TestProc)(JNIEnv *env, jclass cls, jbyteArray in)
{
	buf_t b;
	b.n = -1;
	b.p = jarr(env, in, &b.n);
	return b.p ? to_java(env, 0, &b) : NULL;
}
