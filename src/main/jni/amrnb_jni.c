/*
 * The native side of com.solbevia.audiocodec.AmrnbEncoder and AmrnbDecoder (libopencore-amr.so),
 * on libopencore-amrnb. A handle is an index + 1 into a small table of codec states, so 0 is never
 * a live handle. PCM is 160 samples of 16-bit mono (320 bytes, native byte order) per 20 ms frame;
 * AMR frames are in storage format (one header byte, then the speech bits), as getFrameSize counts.
 */
#include <jni.h>
#include <string.h>
#include <pthread.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <net/if.h>
#include <linux/if_tun.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>

#define SLOTS 16
#define SAMPLES 160
#define MAX_AMR 32

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int enc_used[SLOTS];
static void *enc[SLOTS];
static void *dec[SLOTS];

/* Gain 0..10 scales the PCM by (10 + gain) / 10: 0 leaves it as it is, 10 doubles it. */
static int up_gain;
static int down_gain;
/* Echo mode: a recorded frame quieter than the frame last played is taken as its echo and muted. */
static int echo;
static int played_energy;

static int slot(int handle)
{
	return handle >= 1 && handle <= SLOTS ? handle - 1 : -1;
}

/* Scales the frame by the gain, clipping at the 16-bit range, and returns its mean square. */
static int scale(short *pcm, int gain)
{
	long long sum = 0;
	int i, v;

	for (i = 0; i < SAMPLES; i++) {
		v = pcm[i] * (10 + gain) / 10;
		if (v > 32767)
			v = 32767;
		else if (v < -32768)
			v = -32768;
		pcm[i] = (short)v;
		sum += v * v;
	}
	return (int)(sum / SAMPLES);
}

static void throwIO(JNIEnv *env, const char *msg)
{
	jclass c = (*env)->FindClass(env, "java/io/IOException");
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

JNIEXPORT jint JNICALL Java_com_solbevia_audiocodec_AmrnbEncoder_GsmAmrEncoderNew(JNIEnv *env, jclass cls)
{
	int i, handle = 0;

	pthread_mutex_lock(&lock);
	for (i = 0; i < SLOTS && handle == 0; i++) {
		if (!enc_used[i]) {
			enc_used[i] = 1;
			handle = i + 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

/* The mode is passed again with every frame; the state is made without DTX. */
JNIEXPORT void JNICALL Java_com_solbevia_audiocodec_AmrnbEncoder_GsmAmrEncoderInitialize(JNIEnv *env, jclass cls, jint mPtr, jint opencoreMode)
{
	int i = slot(mPtr);

	if (i >= 0 && enc[i] == NULL)
		enc[i] = Encoder_Interface_init(0);
}

/* Encodes one 320-byte PCM frame at pcm[pcmOffset] into amr[amrOffset] and returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_solbevia_audiocodec_AmrnbEncoder_GsmAmrEncoderEncode(JNIEnv *env, jclass cls, jint mPtr, jbyteArray pcm, jint pcmOffset, jbyteArray amr, jint amrOffset, jint mode)
{
	short speech[SAMPLES];
	unsigned char out[MAX_AMR];
	int i = slot(mPtr);
	int n, energy;

	(*env)->GetByteArrayRegion(env, pcm, pcmOffset, sizeof(speech), (jbyte *)speech);
	if ((*env)->ExceptionCheck(env))
		return 0;
	energy = scale(speech, up_gain);
	if (echo && energy < played_energy)
		memset(speech, 0, sizeof(speech));
	/* The lock keeps another thread's cleanup from freeing the state while it encodes. */
	pthread_mutex_lock(&lock);
	n = i < 0 || enc[i] == NULL || mode < MR475 || mode > MR122 ? 0 : Encoder_Interface_Encode(enc[i], (enum Mode)mode, speech, out, 0);
	pthread_mutex_unlock(&lock);
	if (n <= 0) {
		throwIO(env, "AMR encoder not open, bad mode or encoding failed");
		return 0;
	}
	(*env)->SetByteArrayRegion(env, amr, amrOffset, n, (jbyte *)out);
	return n;
}

JNIEXPORT void JNICALL Java_com_solbevia_audiocodec_AmrnbEncoder_GsmAmrEncoderCleanup(JNIEnv *env, jclass cls, jint mPtr)
{
	int i = slot(mPtr);

	pthread_mutex_lock(&lock);
	if (i >= 0 && enc[i] != NULL) {
		Encoder_Interface_exit(enc[i]);
		enc[i] = NULL;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_solbevia_audiocodec_AmrnbEncoder_GsmAmrEncoderDelete(JNIEnv *env, jclass cls, jint mPtr)
{
	int i = slot(mPtr);

	if (i >= 0) {
		pthread_mutex_lock(&lock);
		enc_used[i] = 0;
		pthread_mutex_unlock(&lock);
	}
}

JNIEXPORT void JNICALL Java_com_solbevia_audiocodec_AmrnbEncoder_AmrStreamUpGain(JNIEnv *env, jclass cls, jint gain)
{
	up_gain = gain;
}

JNIEXPORT void JNICALL Java_com_solbevia_audiocodec_AmrnbEncoder_AmrStreamEcho(JNIEnv *env, jclass cls, jint streamEcho)
{
	echo = streamEcho;
}

JNIEXPORT jint JNICALL Java_com_solbevia_audiocodec_AmrnbDecoder_AmrDecoderInitialize(JNIEnv *env, jclass cls)
{
	int i, handle = 0;

	pthread_mutex_lock(&lock);
	for (i = 0; i < SLOTS && handle == 0; i++) {
		if (dec[i] == NULL && (dec[i] = Decoder_Interface_init()) != NULL)
			handle = i + 1;
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

/* Decodes the AMR frame at amr[amrOffset] into 320 bytes of PCM at buf[bufOffset]. */
JNIEXPORT void JNICALL Java_com_solbevia_audiocodec_AmrnbDecoder_AmrDecoderDecode(JNIEnv *env, jclass cls, jint handle, jbyteArray amr, jint amrlen, jint amrOffset, jbyteArray buf, jint bufOffset)
{
	unsigned char in[MAX_AMR];
	short speech[SAMPLES];
	int i = slot(handle);
	int n = amrlen - amrOffset;
	int live;

	if (i < 0 || n <= 0)
		return;
	memset(in, 0, sizeof(in));
	(*env)->GetByteArrayRegion(env, amr, amrOffset, n < MAX_AMR ? n : MAX_AMR, (jbyte *)in);
	if ((*env)->ExceptionCheck(env))
		return;
	pthread_mutex_lock(&lock);
	live = dec[i] != NULL;
	if (live)
		Decoder_Interface_Decode(dec[i], in, speech, 0);
	pthread_mutex_unlock(&lock);
	if (!live)
		return;
	played_energy = scale(speech, down_gain);
	(*env)->SetByteArrayRegion(env, buf, bufOffset, sizeof(speech), (jbyte *)speech);
}

JNIEXPORT void JNICALL Java_com_solbevia_audiocodec_AmrnbDecoder_AmrDecoderExit(JNIEnv *env, jclass cls, jint handle)
{
	int i = slot(handle);

	pthread_mutex_lock(&lock);
	if (i >= 0 && dec[i] != NULL) {
		Decoder_Interface_exit(dec[i]);
		dec[i] = NULL;
		played_energy = 0;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_solbevia_audiocodec_AmrnbDecoder_AmrStreamDownGain(JNIEnv *env, jclass cls, jint gain)
{
	down_gain = gain;
}

/* SimoNetwork.openTun(String name): opens the tun device and attaches it to the interface that the root shell made. */
JNIEXPORT jint JNICALL Java_com_solbevia_simomate_SimoNetwork_openTun(JNIEnv *env, jclass clazz, jstring name)
{
	struct ifreq ifr;
	const char *n;
	int fd = open("/dev/tun", O_RDWR);
	if (fd < 0)
		fd = open("/dev/net/tun", O_RDWR);
	if (fd < 0)
		return -1;
	memset(&ifr, 0, sizeof(ifr));
	ifr.ifr_flags = IFF_TUN | IFF_NO_PI;
	n = (*env)->GetStringUTFChars(env, name, NULL);
	strncpy(ifr.ifr_name, n, IFNAMSIZ - 1);
	(*env)->ReleaseStringUTFChars(env, name, n);
	if (ioctl(fd, TUNSETIFF, &ifr) < 0) {
		close(fd);
		return -1;
	}
	return fd;
}
