/*
 * Stand-in for the printer maker's native library AraBMApiPrinter, which can't be had: the JNI
 * side of Printer's native methods. The printer is a stand-in too: a file that takes every command
 * byte and a paper state, both named by the XML settings file in the Java system property
 * printer.settings, e.g. <printer model="sw-58s" device="target/receipt.bin" paper="out"/>.
 */
#include <jni.h>
#include <stdio.h>
#include <libxml/parser.h>

/* Printer's result codes. */
#define RESULT_OK 0
#define RESULT_FAIL -1000
#define DEVICE_NOT_OPEN -1003
#define WRONG_PARAMETER -1006
#define DEVICE_NOT_FOUND -1012
#define DEVICE_REOPEN -1013

static char device[4096];
static int paperOut;
static int powered;
static FILE *out;

JNIEXPORT void JNICALL Java_cn_com_pelnofen_printer_Printer_loadSettings(JNIEnv *env, jobject self, jobject context)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring path = (*env)->CallStaticObjectMethod(env, system, getProperty,
			(*env)->NewStringUTF(env, "printer.settings"));

	device[0] = 0;
	paperOut = 0;
	if (path == NULL)
		return;
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	xmlDocPtr doc = xmlReadFile(file, NULL, XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (doc == NULL)
		return;

	xmlNodePtr root = xmlDocGetRootElement(doc);
	xmlChar *model = xmlGetProp(root, BAD_CAST "model");
	xmlChar *dev = xmlGetProp(root, BAD_CAST "device");
	xmlChar *paper = xmlGetProp(root, BAD_CAST "paper");
	if (dev != NULL)
		snprintf(device, sizeof device, "%s", (char *) dev);
	paperOut = paper != NULL && xmlStrEqual(paper, BAD_CAST "out");
	if (model != NULL) {
		jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mModel",
				"Ljava/lang/String;");
		(*env)->SetObjectField(env, self, field, (*env)->NewStringUTF(env, (char *) model));
	}
	xmlFree(model);
	xmlFree(dev);
	xmlFree(paper);
	xmlFreeDoc(doc);
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_printer_Printer_powerOn(JNIEnv *env, jobject self)
{
	powered = 1;
	return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_printer_Printer_close(JNIEnv *env, jobject self)
{
	if (out == NULL)
		return DEVICE_NOT_OPEN;
	fclose(out);
	out = NULL;
	return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_printer_Printer_powerOff(JNIEnv *env, jobject self)
{
	Java_cn_com_pelnofen_printer_Printer_close(env, self);
	powered = 0;
	return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_printer_Printer_open(JNIEnv *env, jobject self)
{
	if (!powered)
		return DEVICE_NOT_FOUND;
	if (out != NULL)
		return DEVICE_REOPEN;
	out = fopen(device, "ab");
	return out == NULL ? DEVICE_NOT_FOUND : RESULT_OK;
}

/* The printer's answer to a status query, or -1 when cmd asks for none. */
static int reply(const jbyte *cmd, jsize len)
{
	if (len >= 3 && cmd[0] == 0x10 && cmd[1] == 0x04)
		return paperOut && cmd[2] == 4 ? 0x72 : 0x12;
	if (len >= 2 && cmd[0] == 0x1b && cmd[1] == 'v')
		return paperOut ? 0x0c : 0x00;
	if (len >= 3 && cmd[0] == 0x1d && cmd[1] == 'r')
		return paperOut && (cmd[2] == 1 || cmd[2] == 49) ? 0x0c : 0x00;
	return -1;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_printer_Printer_escPosCommandSend(JNIEnv *env, jobject self,
		jbyteArray cmdBuf, jbyteArray recBuf)
{
	if (out == NULL)
		return DEVICE_NOT_OPEN;
	if (cmdBuf == NULL)
		return WRONG_PARAMETER;

	jsize len = (*env)->GetArrayLength(env, cmdBuf);
	jbyte *cmd = (*env)->GetByteArrayElements(env, cmdBuf, NULL);
	int written = fwrite(cmd, 1, len, out) == (size_t) len && fflush(out) == 0;
	int answer = reply(cmd, len);
	(*env)->ReleaseByteArrayElements(env, cmdBuf, cmd, JNI_ABORT);
	if (!written)
		return RESULT_FAIL;

	if (recBuf != NULL && answer >= 0 && (*env)->GetArrayLength(env, recBuf) > 0) {
		jbyte b = (jbyte) answer;
		(*env)->SetByteArrayRegion(env, recBuf, 0, 1, &b);
	}
	return RESULT_OK;
}
