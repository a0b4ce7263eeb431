/*
 * Stand-in of the device driver library CBMUSBComm for tests, not the driver.
 *
 * It implements the four natives of jpos.PortComm.USBWinComm over TCP: the
 * "USB device" is a connection to a stand-in printer (standin.StandInPrinter.serveTcp) on
 * 127.0.0.1 at the port named by the Java system property standin.usb.port, read at every
 * openUSBDevice (no such property: no device, the open fails). The device name passed to
 * openUSBDevice ("<PortName>/Vid_xxxx&Pid_yyyy/<model>") is stored in the system property
 * standin.usb.device, so a test can see which device was asked for.
 *
 *   openUSBDevice   connects; returns a handle (non-zero), 0 on failure
 *   writeUSBData    sends the bytes; returns the count sent, -1 on failure
 *   readUSBData     waits up to 200 ms for bytes and hands them to this.sendArrayResults(byte[]);
 *                   returns 0, non-zero when the device is gone (EOF or error)
 *   closeUSBDevice  closes; a read after it returns 0 (not a disconnect)
 *
 * Build (Linux, JDK 17):
 *   gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libCBMUSBComm.so stubs/native/CBMUSBComm.c -lpthread
 * and run the JVM with -Djava.library.path=target/native.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

/* A handle points to one of these. It is never freed: a read may still be running when the
 * handle is closed, and a stand-in may leak a few bytes per open. */
struct device {
	int fd;
	int closed;
	pthread_mutex_t lock;
};

static jstring systemProperty(JNIEnv *env, const char *key, jstring value)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jstring jkey = (*env)->NewStringUTF(env, key);
	jmethodID m;
	jstring result;

	if (value == NULL) {
		m = (*env)->GetStaticMethodID(env, system, "getProperty",
				"(Ljava/lang/String;)Ljava/lang/String;");
		result = (jstring)(*env)->CallStaticObjectMethod(env, system, m, jkey);
	} else {
		m = (*env)->GetStaticMethodID(env, system, "setProperty",
				"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
		result = (jstring)(*env)->CallStaticObjectMethod(env, system, m, jkey, value);
	}
	(*env)->DeleteLocalRef(env, jkey);
	(*env)->DeleteLocalRef(env, system);
	return result;
}

JNIEXPORT jlong JNICALL Java_jpos_PortComm_USBWinComm_openUSBDevice(JNIEnv *env, jobject self,
		jstring name)
{
	struct sockaddr_in addr;
	struct device *d;
	jstring port;
	const char *text;
	int fd, one = 1, portNumber = 0;

	if (name != NULL)
		systemProperty(env, "standin.usb.device", name);
	port = systemProperty(env, "standin.usb.port", NULL);
	if (port == NULL)
		return 0;
	text = (*env)->GetStringUTFChars(env, port, NULL);
	portNumber = atoi(text);
	(*env)->ReleaseStringUTFChars(env, port, text);
	if (portNumber <= 0 || portNumber > 65535)
		return 0;

	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return 0;
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons((unsigned short)portNumber);
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (connect(fd, (struct sockaddr *)&addr, sizeof addr) != 0) {
		close(fd);
		return 0;
	}
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);

	d = calloc(1, sizeof *d);
	if (d == NULL) {
		close(fd);
		return 0;
	}
	d->fd = fd;
	pthread_mutex_init(&d->lock, NULL);
	return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL Java_jpos_PortComm_USBWinComm_closeUSBDevice(JNIEnv *env, jobject self,
		jlong handle)
{
	struct device *d = (struct device *)(intptr_t)handle;

	if (d == NULL)
		return;
	pthread_mutex_lock(&d->lock);
	if (!d->closed) {
		d->closed = 1;
		shutdown(d->fd, SHUT_RDWR); /* wakes a read waiting in poll */
		close(d->fd);
	}
	pthread_mutex_unlock(&d->lock);
}

JNIEXPORT jint JNICALL Java_jpos_PortComm_USBWinComm_readUSBData(JNIEnv *env, jobject self,
		jobject wait, jlong handle)
{
	struct device *d = (struct device *)(intptr_t)handle;
	struct pollfd p;
	char buf[1024];
	ssize_t n;
	jclass cls;
	jmethodID m;
	jbyteArray array;

	if (d == NULL)
		return 1;
	p.fd = d->fd;
	p.events = POLLIN;
	p.revents = 0;
	if (d->closed || poll(&p, 1, 200) <= 0)
		return 0;
	pthread_mutex_lock(&d->lock);
	n = d->closed ? 0 : recv(d->fd, buf, sizeof buf, MSG_DONTWAIT);
	if (d->closed || (n < 0 && (errno == EAGAIN || errno == EINTR))) {
		pthread_mutex_unlock(&d->lock);
		return 0;
	}
	pthread_mutex_unlock(&d->lock);
	if (n <= 0)
		return 1; /* the device is gone */

	cls = (*env)->GetObjectClass(env, self);
	m = (*env)->GetMethodID(env, cls, "sendArrayResults", "([B)V");
	(*env)->DeleteLocalRef(env, cls);
	if (m == NULL)
		return 1;
	array = (*env)->NewByteArray(env, (jsize)n);
	if (array == NULL)
		return 1;
	(*env)->SetByteArrayRegion(env, array, 0, (jsize)n, (const jbyte *)buf);
	(*env)->CallVoidMethod(env, self, m, array);
	(*env)->DeleteLocalRef(env, array);
	return 0;
}

JNIEXPORT jint JNICALL Java_jpos_PortComm_USBWinComm_writeUSBData(JNIEnv *env, jobject self,
		jbyteArray data, jlong handle)
{
	struct device *d = (struct device *)(intptr_t)handle;
	jsize length, sent = 0;
	jbyte *bytes;
	ssize_t n;

	if (d == NULL || data == NULL)
		return -1;
	length = (*env)->GetArrayLength(env, data);
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes == NULL)
		return -1;
	pthread_mutex_lock(&d->lock);
	while (!d->closed && sent < length) {
		n = send(d->fd, bytes + sent, (size_t)(length - sent), MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			break;
		sent += (jsize)n;
	}
	pthread_mutex_unlock(&d->lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return sent == length ? sent : -1;
}
