/*
 * Stand-in for the board's native serial library common_serial (not the vendor's code): the
 * project's own JNI for org.evlanex.serial.utils.SerialPort's open and close. open sets the tty
 * to raw mode at the given baud rate and hands back a java.io.FileDescriptor, also kept in mFd;
 * close closes it.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
    switch (baudrate) {
    case 50: return B50;
    case 75: return B75;
    case 110: return B110;
    case 134: return B134;
    case 150: return B150;
    case 200: return B200;
    case 300: return B300;
    case 600: return B600;
    case 1200: return B1200;
    case 1800: return B1800;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 500000: return B500000;
    case 576000: return B576000;
    case 921600: return B921600;
    case 1000000: return B1000000;
    case 1152000: return B1152000;
    case 1500000: return B1500000;
    case 2000000: return B2000000;
    case 2500000: return B2500000;
    case 3000000: return B3000000;
    case 3500000: return B3500000;
    case 4000000: return B4000000;
    default: return (speed_t) -1;
    }
}

/* The int field of java.io.FileDescriptor: "descriptor" on Android, "fd" on the desktop JVM. */
static jfieldID descriptor_field(JNIEnv *env, jclass cls)
{
    jfieldID id = (*env)->GetFieldID(env, cls, "descriptor", "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        id = (*env)->GetFieldID(env, cls, "fd", "I");
    }
    return id;
}

JNIEXPORT jobject JNICALL
Java_org_evlanex_serial_utils_SerialPort_open(JNIEnv *env, jobject thiz, jstring path,
                                              jint baudrate, jint flags)
{
    speed_t speed = to_speed(baudrate);
    if (speed == (speed_t) -1 || path == NULL) {
        return NULL;
    }

    const char *path_utf = (*env)->GetStringUTFChars(env, path, NULL);
    if (path_utf == NULL) {
        return NULL;
    }
    int fd = open(path_utf, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, path_utf);
    if (fd < 0) {
        return NULL;
    }

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    cfg.c_cflag |= CLOCAL | CREAD;
    /* A read returns at once with what is there, so it never blocks forever. */
    cfg.c_cc[VMIN] = 0;
    cfg.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    tcflush(fd, TCIOFLUSH);

    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    if (fd_class == NULL) {
        close(fd);
        return NULL;
    }
    jmethodID ctor = (*env)->GetMethodID(env, fd_class, "<init>", "()V");
    jfieldID int_field = descriptor_field(env, fd_class);
    if (ctor == NULL || int_field == NULL) {
        close(fd);
        return NULL;
    }
    jobject file_descriptor = (*env)->NewObject(env, fd_class, ctor);
    if (file_descriptor == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, file_descriptor, int_field, fd);

    jclass this_class = (*env)->GetObjectClass(env, thiz);
    jfieldID m_fd = (*env)->GetFieldID(env, this_class, "mFd", "Ljava/io/FileDescriptor;");
    if (m_fd == NULL) {
        (*env)->ExceptionClear(env);
    } else {
        (*env)->SetObjectField(env, thiz, m_fd, file_descriptor);
    }
    return file_descriptor;
}

JNIEXPORT void JNICALL
Java_org_evlanex_serial_utils_SerialPort_close(JNIEnv *env, jobject thiz)
{
    jclass this_class = (*env)->GetObjectClass(env, thiz);
    jfieldID m_fd = (*env)->GetFieldID(env, this_class, "mFd", "Ljava/io/FileDescriptor;");
    if (m_fd == NULL) {
        return;
    }
    jobject file_descriptor = (*env)->GetObjectField(env, thiz, m_fd);
    if (file_descriptor == NULL) {
        return;
    }
    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    if (fd_class == NULL) {
        return;
    }
    jfieldID int_field = descriptor_field(env, fd_class);
    if (int_field == NULL) {
        return;
    }
    jint fd = (*env)->GetIntField(env, file_descriptor, int_field);
    if (fd >= 0) {
        close(fd);
        /* Marks it closed, so the streams' own close later does not close a reused number. */
        (*env)->SetIntField(env, file_descriptor, int_field, -1);
    }
}
