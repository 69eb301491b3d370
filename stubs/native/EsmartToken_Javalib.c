/*
 * Stand-in for the native library EsmartToken_Javalib, which drives the token through the
 * vendor's PKCS#11 module. Each native method of Pkcs11Wrapper hands its arguments, unchanged, to
 * the static method of the same name in stubs.TokenLibraryStandIn and returns its result.
 */
#include <jni.h>
#include <stdarg.h>

#define S "Ljava/lang/String;"
#define B "[B"
#define L "Ljava/util/List;"
#define SA "[Ljava/lang/String;"
#define NATIVE(name) JNIEXPORT jlong JNICALL Java_com_zenravel_smartcard_esmarttoken_api_Pkcs11Wrapper_##name

static jlong call(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass standIn = (*env)->FindClass(env, "stubs/TokenLibraryStandIn");
    if (standIn == NULL) return -1; /* the Java exception is thrown on return */
    jmethodID method = (*env)->GetStaticMethodID(env, standIn, name, signature);
    if (method == NULL) return -1;
    va_list args;
    va_start(args, signature);
    jlong result = (*env)->CallStaticLongMethodV(env, standIn, method, args);
    va_end(args);
    return result;
}

NATIVE(loadCert)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pkcs12, jbyteArray password, jbyteArray pin) {
    return call(env, "loadCert", "(" S S B B B ")J", terminal, module, pkcs12, password, pin);
}

NATIVE(cleanCard)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin) {
    return call(env, "cleanCard", "(" S S B ")J", terminal, module, pin);
}

NATIVE(initCard)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin) {
    return call(env, "initCard", "(" S S B ")J", terminal, module, pin);
}

NATIVE(listObjects)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin, jobject objects) {
    return call(env, "listObjects", "(" S S B L ")J", terminal, module, pin, objects);
}

NATIVE(generateKeyPair)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin, jlong keySize, jstring label, jbyteArray id) {
    return call(env, "generateKeyPair", "(" S S B "J" S B ")J", terminal, module, pin, keySize, label, id);
}

NATIVE(setPin)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray oldPin, jbyteArray newPin) {
    return call(env, "setPin", "(" S S B B ")J", terminal, module, oldPin, newPin);
}

NATIVE(setPuk)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray oldPuk, jbyteArray newPuk) {
    return call(env, "setPuk", "(" S S B B ")J", terminal, module, oldPuk, newPuk);
}

NATIVE(getX509Certificate)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin, jstring label, jbyteArray id, jobject certificate) {
    return call(env, "getX509Certificate", "(" S S B S B L ")J", terminal, module, pin, label, id, certificate);
}

NATIVE(getPublicKey)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin, jstring label, jbyteArray id, jobject modulus, jobject exponent) {
    return call(env, "getPublicKey", "(" S S B S B L L ")J", terminal, module, pin, label, id, modulus, exponent);
}

NATIVE(loadX509Certificate)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin, jstring label, jbyteArray id, jbyteArray der) {
    return call(env, "loadX509Certificate", "(" S S B S B B ")J", terminal, module, pin, label, id, der);
}

NATIVE(createCSR)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin, jbyteArray privateKeyId, jbyteArray publicKeyId,
        jobjectArray subject, jobjectArray attributes, jobjectArray extensions, jobject result) {
    return call(env, "createCSR", "(" S S B B B SA SA SA L ")J", terminal, module, pin, privateKeyId, publicKeyId, subject, attributes, extensions, result);
}

NATIVE(pkcs7Sign)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin, jbyteArray data, jbyteArray keyId, jbyteArray certificateId,
        jobjectArray properties, jlong flags, jobject result) {
    return call(env, "pkcs7Sign", "(" S S B B B B "[[B" "J" L ")J", terminal, module, pin, data, keyId, certificateId, properties, flags, result);
}

NATIVE(pkcs7Verify)(JNIEnv *env, jobject self, jstring module, jbyteArray signature, jbyteArray data) {
    return call(env, "pkcs7Verify", "(" S B B ")J", module, signature, data);
}

NATIVE(getTokenInfo)(JNIEnv *env, jobject self, jstring terminal, jstring module, jobjectArray libManufacturer, jobjectArray libVersion,
        jobjectArray cardManufacturer, jobjectArray cardModel, jobjectArray cardLabel) {
    return call(env, "getTokenInfo", "(" S S SA SA SA SA SA ")J", terminal, module, libManufacturer, libVersion, cardManufacturer, cardModel, cardLabel);
}

NATIVE(generateGostR3410_12001KeyPair)(JNIEnv *env, jobject self, jstring terminal, jstring module, jbyteArray pin, jstring label, jbyteArray id) {
    return call(env, "generateGostR3410_2001KeyPair", "(" S S B S B ")J", terminal, module, pin, label, id);
}
