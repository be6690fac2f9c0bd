/*
 * Stand-in for the reader's native library jniFp_Sdk, which drives the sensor and holds the
 * maker's feature extraction and matching; neither can be had here. It implements the natives
 * that FpScanner calls, with the return codes FpScanner reads:
 * - the sensor is 256 x 360 pixels at 500 DPI; the finger on it is the raw 8-bit grayscale file
 *   named by the environment variable FP_SENSOR_IMAGE, read anew at each capture;
 * - a feature is "FPF1" and a grid of 16 x 16 block means scaled to 0..255, a template is "FPT1"
 *   and the mean of three feature grids; a match score is their correlation, 0 to 100.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SENSOR_WIDTH 256
#define SENSOR_HEIGHT 360
#define SENSOR_DPI 500
#define SENSOR_SIZE (SENSOR_WIDTH * SENSOR_HEIGHT)
#define GRID 16
#define CELLS (GRID * GRID)
#define RECORD_SIZE (4 + CELLS)

static int gOpen = 0;
static unsigned char *gImage = NULL;

static jbyteArray newArray(JNIEnv *env, const unsigned char *data, int length)
{
	jbyteArray Result = (*env)->NewByteArray(env, length);
	if (Result != NULL)
		(*env)->SetByteArrayRegion(env, Result, 0, length, (const jbyte *) data);
	return Result;
}

/* Copies length bytes of array from offset into a new buffer, or NULL when they are not there. */
static unsigned char *copyArray(JNIEnv *env, jbyteArray array, jint offset, int length)
{
	unsigned char *Result;
	if (array == NULL || offset < 0 || (*env)->GetArrayLength(env, array) - offset < length)
		return NULL;
	Result = malloc(length);
	(*env)->GetByteArrayRegion(env, array, offset, length, (jbyte *) Result);
	return Result;
}

/* A feature ('F') or template ('T') of this library, or NULL. */
static unsigned char *copyRecord(JNIEnv *env, jbyteArray array, jint offset, const char *kinds)
{
	unsigned char *Result = copyArray(env, array, offset, RECORD_SIZE);
	if (Result != NULL && (memcmp(Result, "FP", 2) != 0 || Result[3] != '1'
			|| memchr(kinds, Result[2], strlen(kinds)) == NULL)) {
		free(Result);
		Result = NULL;
	}
	return Result;
}

JNIEXPORT jstring JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPGetVersion(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "jniFp_Sdk stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPDevOpen(JNIEnv *env, jobject self,
		jstring sName, jint nFd)
{
	if (nFd < 1) return 1;
	gOpen = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPDevClose(JNIEnv *env, jobject self)
{
	if (!gOpen) return 2;
	gOpen = 0;
	free(gImage);
	gImage = NULL;
	return 0;
}

JNIEXPORT jint JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPDevGetImage(JNIEnv *env, jobject self)
{
	const char *sPath = getenv("FP_SENSOR_IMAGE");
	unsigned char *Image;
	FILE *f;
	size_t nRead;
	int nExtra;

	if (!gOpen) return 2;
	if (sPath == NULL || (f = fopen(sPath, "rb")) == NULL) return 4;
	Image = malloc(SENSOR_SIZE);
	nRead = fread(Image, 1, SENSOR_SIZE, f);
	nExtra = fgetc(f);
	fclose(f);
	if (nRead != SENSOR_SIZE || nExtra != EOF) {
		free(Image);
		return 3;
	}
	free(gImage);
	gImage = Image;
	return 0;
}

JNIEXPORT jint JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPDevGetImageInfo(JNIEnv *env, jobject self,
		jintArray infos)
{
	jint Infos[3] = { SENSOR_WIDTH, SENSOR_HEIGHT, SENSOR_DPI };
	if (!gOpen) return 2;
	(*env)->SetIntArrayRegion(env, infos, 0, 3, Infos);
	return 0;
}

JNIEXPORT jint JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPDevGetImageBuffer(JNIEnv *env, jobject self,
		jbyteArray buffer, jint nOffset)
{
	if (gImage == NULL || nOffset < 0 || (*env)->GetArrayLength(env, buffer) - nOffset < SENSOR_SIZE)
		return 1;
	(*env)->SetByteArrayRegion(env, buffer, nOffset, SENSOR_SIZE, (const jbyte *) gImage);
	return 0;
}

static void putLE(unsigned char *p, unsigned int value, int nBytes)
{
	int i;
	for (i = 0; i < nBytes; i++)
		p[i] = (unsigned char) (value >> (8 * i));
}

/* An 8-bit gray BMP file. Its rows are stored bottom-up, so the last raw row comes first unless
 * the image is to show upside down. */
JNIEXPORT jbyteArray JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPDevRawToBmp2(JNIEnv *env, jobject self,
		jint nWidth, jint nHeight, jbyteArray fpRaw, jint nRawOffset, jboolean bFlipVertical)
{
	int nStride = (nWidth + 3) & ~3, nHeader = 14 + 40 + 256 * 4, nSize, y, i;
	unsigned char *Raw, *Bmp;
	jbyteArray Result;

	if (nWidth <= 0 || nHeight <= 0) return NULL;
	Raw = copyArray(env, fpRaw, nRawOffset, nWidth * nHeight);
	if (Raw == NULL) return NULL;
	nSize = nHeader + nStride * nHeight;
	Bmp = calloc(nSize, 1);
	Bmp[0] = 'B';
	Bmp[1] = 'M';
	putLE(Bmp + 2, nSize, 4);
	putLE(Bmp + 10, nHeader, 4);
	putLE(Bmp + 14, 40, 4);
	putLE(Bmp + 18, nWidth, 4);
	putLE(Bmp + 22, nHeight, 4);
	putLE(Bmp + 26, 1, 2);
	putLE(Bmp + 28, 8, 2);
	putLE(Bmp + 34, nStride * nHeight, 4);
	putLE(Bmp + 46, 256, 4);
	for (i = 0; i < 256; i++)
		memset(Bmp + 54 + 4 * i, i, 3);
	for (y = 0; y < nHeight; y++) {
		int nRow = bFlipVertical ? y : nHeight - 1 - y;
		memcpy(Bmp + nHeader + y * nStride, Raw + nRow * nWidth, nWidth);
	}
	Result = newArray(env, Bmp, nSize);
	free(Raw);
	free(Bmp);
	return Result;
}

/* The grid of block means, scaled from the image's darkest to its lightest pixel. */
JNIEXPORT jbyteArray JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPExtract(JNIEnv *env, jobject self,
		jstring type, jint nWidth, jint nHeight, jint nDPI, jbyteArray fpRaw, jint nOffset)
{
	unsigned char Feature[RECORD_SIZE] = { 'F', 'P', 'F', '1' }, *Raw;
	int nMin = 255, nMax = 0, i, bx, by, x, y;

	if (nWidth < GRID || nHeight < GRID || nDPI <= 0) return NULL;
	Raw = copyArray(env, fpRaw, nOffset, nWidth * nHeight);
	if (Raw == NULL) return NULL;
	for (i = 0; i < nWidth * nHeight; i++) {
		if (Raw[i] < nMin) nMin = Raw[i];
		if (Raw[i] > nMax) nMax = Raw[i];
	}
	if (nMin == nMax) {
		free(Raw);
		return NULL;
	}
	for (by = 0; by < GRID; by++) {
		for (bx = 0; bx < GRID; bx++) {
			long nSum = 0, nCount = 0;
			for (y = by * nHeight / GRID; y < (by + 1) * nHeight / GRID; y++) {
				for (x = bx * nWidth / GRID; x < (bx + 1) * nWidth / GRID; x++) {
					nSum += Raw[y * nWidth + x];
					nCount++;
				}
			}
			Feature[4 + by * GRID + bx] = (unsigned char) ((nSum / nCount - nMin) * 255 / (nMax - nMin));
		}
	}
	free(Raw);
	return newArray(env, Feature, RECORD_SIZE);
}

JNIEXPORT jbyteArray JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPExtractFromCID(JNIEnv *env, jobject self,
		jbyteArray fpCID, jint nOffset)
{
	jbyteArray Result = NULL;
	unsigned char *Record = copyRecord(env, fpCID, nOffset, "FT");
	if (Record != NULL) Result = newArray(env, Record, RECORD_SIZE);
	free(Record);
	return Result;
}

JNIEXPORT jbyteArray JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPGeneralize(JNIEnv *env, jobject self,
		jbyteArray feature1, jbyteArray feature2, jbyteArray feature3)
{
	unsigned char Template[RECORD_SIZE] = { 'F', 'P', 'T', '1' };
	unsigned char *F1 = copyRecord(env, feature1, 0, "F");
	unsigned char *F2 = copyRecord(env, feature2, 0, "F");
	unsigned char *F3 = copyRecord(env, feature3, 0, "F");
	jbyteArray Result = NULL;
	int i;

	if (F1 != NULL && F2 != NULL && F3 != NULL) {
		for (i = 4; i < RECORD_SIZE; i++)
			Template[i] = (unsigned char) ((F1[i] + F2[i] + F3[i] + 1) / 3);
		Result = newArray(env, Template, RECORD_SIZE);
	}
	free(F1);
	free(F2);
	free(F3);
	return Result;
}

/* [0] nMC: the blocks darker than middle gray; [1] nSPC: the places where a row of blocks
 * crosses middle gray. */
JNIEXPORT jint JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPFeatureInfo(JNIEnv *env, jobject self,
		jbyteArray feature, jintArray infos)
{
	unsigned char *Record = copyRecord(env, feature, 0, "FT");
	jint Infos[2] = { 0, 0 };
	int i;

	if (Record == NULL) return 3;
	for (i = 0; i < CELLS; i++) {
		const unsigned char *p = Record + 4 + i;
		if (*p < 128) Infos[0]++;
		if (i % GRID != 0 && (*p < 128) != (p[-1] < 128)) Infos[1]++;
	}
	free(Record);
	(*env)->SetIntArrayRegion(env, infos, 0, 2, Infos);
	return 0;
}

/* The correlation of the two grids, as 0 to 100; 0 where either grid is flat. */
JNIEXPORT jint JNICALL Java_dorsarel_fingerprint_sdk_FpScanner_FPVerify(JNIEnv *env, jobject self,
		jint matchAngle, jint threshold, jint speed, jbyteArray feature, jint nFeatureOffset,
		jbyteArray template, jint nTemplateOffset)
{
	unsigned char *F = copyRecord(env, feature, nFeatureOffset, "FT");
	unsigned char *T = copyRecord(env, template, nTemplateOffset, "FT");
	double fMeanF = 0, fMeanT = 0, fCov = 0, fVarF = 0, fVarT = 0, r;
	int Result = 0, i;

	if (F != NULL && T != NULL) {
		for (i = 4; i < RECORD_SIZE; i++) {
			fMeanF += F[i] / (double) CELLS;
			fMeanT += T[i] / (double) CELLS;
		}
		for (i = 4; i < RECORD_SIZE; i++) {
			fCov += (F[i] - fMeanF) * (T[i] - fMeanT);
			fVarF += (F[i] - fMeanF) * (F[i] - fMeanF);
			fVarT += (T[i] - fMeanT) * (T[i] - fMeanT);
		}
		if (fVarF > 0 && fVarT > 0) {
			r = fCov / sqrt(fVarF * fVarT);
			if (r > 0) Result = (int) (r * 100 + 0.5);
		}
	}
	free(F);
	free(T);
	return Result;
}
