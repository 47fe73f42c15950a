/*
 * libplayer: the beat analyser behind GameActivity's native methods. It decodes a song through
 * libsndfile, mixed to mono, and writes two little-endian files:
 *  - the beat file: int count; count times (int time in ms, one flag byte); int song length in ms.
 *    Bit b of the flag (0x1 lowest band to 0x40 highest) is set when that band's energy in a
 *    window of 1024 samples rises above the coefficient times its mean over the second before.
 *  - the energy file (same name, "pwr" for the last three letters): int count; one float per
 *    100 ms, the mean loudness of the signal after a one-pole low-pass.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sndfile.h>

#define WINDOW 1024
#define BANDS 7

static char *beat_file_name;
static float beat_coef = 2.2f;
static float low_pass = 0.05f;
static SNDFILE *sound;
static SF_INFO info;
static float *samples;
static sf_count_t sample_count;
static volatile int progress;
static volatile int aborted;

/* Band b holds the FFT bins from band_edges[b] up to band_edges[b + 1]. */
static const int band_edges[BANDS + 1] = {1, 4, 8, 16, 32, 64, 128, 512};

static void fft(float *re, float *im, int n)
{
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j ^= bit;
        if (i < j) {
            float t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double a = -2 * M_PI / len;
        for (int i = 0; i < n; i += len) {
            for (int k = 0; k < len / 2; k++) {
                float wr = cos(a * k), wi = sin(a * k);
                float *ur = &re[i + k], *ui = &im[i + k];
                float *vr = &re[i + k + len / 2], *vi = &im[i + k + len / 2];
                float xr = *vr * wr - *vi * wi, xi = *vr * wi + *vi * wr;
                *vr = *ur - xr; *vi = *ui - xi;
                *ur += xr; *ui += xi;
            }
        }
    }
}

static void put_int(FILE *f, int v)
{
    unsigned char b[4] = {v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, (v >> 24) & 0xff};
    fwrite(b, 1, 4, f);
}

static void put_float(FILE *f, float v)
{
    int i;
    memcpy(&i, &v, 4);
    put_int(f, i);
}

static int decode(void)
{
    int channels = info.channels;
    sf_count_t frames = info.frames, chunk = 4096;
    float *buf = malloc(sizeof(float) * chunk * channels);
    samples = malloc(sizeof(float) * (frames + WINDOW));
    sample_count = 0;
    while (!aborted) {
        sf_count_t got = sf_readf_float(sound, buf, chunk);
        if (got <= 0)
            break;
        for (sf_count_t i = 0; i < got; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++)
                sum += buf[i * channels + c];
            if (sample_count < frames)
                samples[sample_count++] = sum / channels;
        }
        progress = frames > 0 ? (int)(sample_count * 80 / frames) : 80;
    }
    free(buf);
    return !aborted;
}

static int write_beats(void)
{
    int windows_per_second = info.samplerate / WINDOW;
    int windows = (int)(sample_count / WINDOW);
    float *energy = calloc((size_t)windows * BANDS + 1, sizeof(float));
    float re[WINDOW], im[WINDOW];
    FILE *f = fopen(beat_file_name, "wb");
    if (f == NULL) {
        free(energy);
        return 0;
    }
    int count = 0;
    put_int(f, 0);
    for (int w = 0; w < windows && !aborted; w++) {
        for (int i = 0; i < WINDOW; i++) {
            re[i] = samples[(sf_count_t)w * WINDOW + i];
            im[i] = 0;
        }
        fft(re, im, WINDOW);
        unsigned char flags = 0;
        int first = w > windows_per_second ? w - windows_per_second : 0;
        for (int b = 0; b < BANDS; b++) {
            float e = 0, mean = 0;
            for (int k = band_edges[b]; k < band_edges[b + 1]; k++)
                e += re[k] * re[k] + im[k] * im[k];
            energy[w * BANDS + b] = e;
            for (int p = first; p < w; p++)
                mean += energy[p * BANDS + b];
            if (w > first && e > beat_coef * mean / (w - first))
                flags |= 1 << b;
        }
        if (flags) {
            put_int(f, (int)((long long)w * WINDOW * 1000 / info.samplerate));
            fputc(flags, f);
            count++;
        }
        progress = 80 + 15 * w / windows;
    }
    put_int(f, (int)(sample_count * 1000 / info.samplerate));
    fseek(f, 0, SEEK_SET);
    put_int(f, count);
    fclose(f);
    free(energy);
    if (aborted)
        remove(beat_file_name);
    return !aborted;
}

static int write_energies(void)
{
    size_t n = strlen(beat_file_name);
    char *name = strdup(beat_file_name);
    strcpy(name + (n >= 3 ? n - 3 : 0), "pwr");
    FILE *f = fopen(name, "wb");
    free(name);
    if (f == NULL)
        return 0;
    int block = info.samplerate / 10;
    int count = (int)(sample_count / block);
    float y = 0;
    put_int(f, count);
    for (int i = 0; i < count; i++) {
        double sum = 0;
        for (int k = 0; k < block; k++) {
            y += low_pass * (samples[(sf_count_t)i * block + k] - y);
            sum += fabsf(y);
        }
        put_float(f, (float)(sum / block));
    }
    fclose(f);
    return 1;
}

JNIEXPORT void JNICALL Java_com_teltetro_music_ride_GameActivity_setTempFileName(JNIEnv *env, jclass cls, jstring name)
{
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    free(beat_file_name);
    beat_file_name = strdup(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

JNIEXPORT void JNICALL Java_com_teltetro_music_ride_GameActivity_setLowPassFilterValue(JNIEnv *env, jclass cls, jfloat x)
{
    low_pass = x;
}

JNIEXPORT void JNICALL Java_com_teltetro_music_ride_GameActivity_setBeatDetectionCoef(JNIEnv *env, jclass cls, jfloat x)
{
    beat_coef = x;
}

JNIEXPORT void JNICALL Java_com_teltetro_music_ride_GameActivity_cleanAnalyzer(JNIEnv *env, jclass cls)
{
    if (sound != NULL)
        sf_close(sound);
    sound = NULL;
    free(samples);
    samples = NULL;
    sample_count = 0;
}

/* Only opens the file: negative when libsndfile can't decode it. */
JNIEXPORT jint JNICALL Java_com_teltetro_music_ride_GameActivity_analyzeFileFromStorage(JNIEnv *env, jclass cls, jstring path)
{
    Java_com_teltetro_music_ride_GameActivity_cleanAnalyzer(env, cls);
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    memset(&info, 0, sizeof(info));
    sound = sf_open(s, SFM_READ, &info);
    (*env)->ReleaseStringUTFChars(env, path, s);
    progress = 0;
    aborted = 0;
    return sound == NULL || info.samplerate < WINDOW ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_teltetro_music_ride_GameActivity_startProcessData(JNIEnv *env, jclass cls)
{
    if (sound == NULL || beat_file_name == NULL)
        return;
    if (decode() && write_beats() && write_energies())
        progress = 100;
}

JNIEXPORT jint JNICALL Java_com_teltetro_music_ride_GameActivity_getDecodeProgress(JNIEnv *env, jclass cls)
{
    return progress;
}

JNIEXPORT void JNICALL Java_com_teltetro_music_ride_GameActivity_abortProcessing(JNIEnv *env, jclass cls)
{
    aborted = 1;
}
