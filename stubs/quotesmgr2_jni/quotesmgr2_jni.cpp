// Stand-in for quotesmgr2_jni, the native quotes manager library, which is another maker's and can't be
// had. It implements the JNI calls of com.lordatro.quotesmgr as ../shared/DESIGN.md describes them:
// state lives in C++ objects whose addresses are the jlong pointers; every failing call throws
// QuotesManagerError(message, code, 0).
#include <jni.h>

#include <atomic>
#include <filesystem>
#include <map>
#include <mutex>
#include <string>
#include <vector>

#include "com_lordatro_quotesmgr_BaseTimeframes.h"
#include "com_lordatro_quotesmgr_QuotesManager.h"
#include "com_lordatro_quotesmgr_QuotesManagerFactory.h"

namespace fs = std::filesystem;

namespace {

// The codes of QuotesManagerError.ErrorCode.
enum ErrorCode
{
	QuotesServerConnectionError = 4,
	LoadingError = 5,
	QuotesNotFound = 7,
	BadArgument = 8,
	OtherError = 9,
	LimitReached = 10
};

// QuotesManager.QuotesPreparedStatus and the two candle modes.
enum { WeekendCandleDontShow = 0, WeekendCandleShow = 1, WeekendCandleMergeToNextWeek = 2 };
enum { OpenPricePrevClose = 0, OpenPriceFirstTick = 1 };

const char *const kBaseTimeframes[] = {"m1", "H1", "D1"};

// Makes a QuotesManagerError(message, code, 0) object.
jobject makeError(JNIEnv *env, const std::string &message, int code)
{
	jclass cls = env->FindClass("com/lordatro/quotesmgr/QuotesManagerError");
	jmethodID ctor = env->GetMethodID(cls, "<init>", "(Ljava/lang/String;II)V");
	return env->NewObject(cls, ctor, env->NewStringUTF(message.c_str()), (jint)code, (jint)0);
}

// The one helper that every failing native call throws through.
void throwError(JNIEnv *env, const std::string &message, int code)
{
	env->Throw((jthrowable)makeError(env, message, code));
}

std::string toString(JNIEnv *env, jstring value)
{
	if (value == nullptr)
		return std::string();
	const char *chars = env->GetStringUTFChars(value, nullptr);
	std::string result(chars);
	env->ReleaseStringUTFChars(value, chars);
	return result;
}

bool isBaseTimeframe(const std::string &timeframe)
{
	for (const char *base : kBaseTimeframes)
		if (timeframe == base)
			return true;
	return false;
}

struct Manager
{
	std::atomic<int> refs{1};
	std::mutex lock;
	std::string host;
	int port = 80;
	fs::path storage;
	int dayOffset = 0;
	int weekOffset = 0;
	int weekendMode = WeekendCandleShow;
	int openPriceMode = OpenPriceFirstTick;
	jlong storageLimit = 0;

	void addRef() { refs++; }
	void release()
	{
		if (--refs == 0)
			delete this;
	}
};

Manager *manager(jlong pointer) { return reinterpret_cast<Manager *>(pointer); }

} // namespace

// ---- QuotesManagerFactory -------------------------------------------------------------------

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManagerFactory_createNative(JNIEnv *env, jclass,
		jstring host, jint port, jbyteArray path, jint dayOffset, jint weekOffset)
{
	// The host is [http://]name[:port]; a port in it wins over the port argument.
	std::string name = toString(env, host);
	if (name.compare(0, 7, "http://") == 0)
		name = name.substr(7);
	int hostPort = port;
	size_t colon = name.rfind(':');
	if (colon != std::string::npos)
	{
		hostPort = std::atoi(name.c_str() + colon + 1);
		name = name.substr(0, colon);
	}
	if (name.empty())
	{
		throwError(env, "the host is empty", BadArgument);
		return 0;
	}

	std::string folder;
	if (path != nullptr)
	{
		jsize length = env->GetArrayLength(path);
		folder.resize(length);
		env->GetByteArrayRegion(path, 0, length, reinterpret_cast<jbyte *>(&folder[0]));
	}
	std::error_code error;
	fs::create_directories(folder, error);
	if (folder.empty() || !fs::is_directory(folder))
	{
		throwError(env, "cannot create the storage folder '" + folder + "'", OtherError);
		return 0;
	}

	Manager *result = new Manager();
	result->host = name;
	result->port = hostPort;
	result->storage = folder;
	result->dayOffset = dayOffset;
	result->weekOffset = weekOffset;
	return reinterpret_cast<jlong>(result);
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_QuotesManagerFactory_nativeAddRefQuotesManager(JNIEnv *, jclass,
		jlong pointer)
{
	manager(pointer)->addRef();
}

// ---- QuotesManager --------------------------------------------------------------------------

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_QuotesManager_disposeNative(JNIEnv *, jobject, jlong pointer)
{
	manager(pointer)->release();
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_QuotesManager_setWeekendCandleModeNative(JNIEnv *, jobject,
		jlong pointer, jint mode)
{
	manager(pointer)->weekendMode = mode;
}

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_QuotesManager_getWeekendCandleModeNative(JNIEnv *, jobject,
		jlong pointer)
{
	return manager(pointer)->weekendMode;
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_QuotesManager_setOpenPriceCandlesModeNative(JNIEnv *, jobject,
		jlong pointer, jint mode)
{
	manager(pointer)->openPriceMode = mode;
}

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_QuotesManager_getOpenPriceCandlesModeNative(JNIEnv *, jobject,
		jlong pointer)
{
	return manager(pointer)->openPriceMode;
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_QuotesManager_setStorageLimitNative(JNIEnv *env, jobject,
		jlong pointer, jlong limit)
{
	if (limit < 0)
	{
		throwError(env, "the storage limit is negative", BadArgument);
		return;
	}
	manager(pointer)->storageLimit = limit;
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_getStorageLimitNative(JNIEnv *, jobject,
		jlong pointer)
{
	return manager(pointer)->storageLimit;
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_getBaseTimeframesNative(JNIEnv *, jobject, jlong)
{
	return reinterpret_cast<jlong>(
			new std::vector<std::string>(std::begin(kBaseTimeframes), std::end(kBaseTimeframes)));
}

// ---- BaseTimeframes -------------------------------------------------------------------------

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_BaseTimeframes_sizeNative(JNIEnv *, jobject, jlong pointer)
{
	return (jint)reinterpret_cast<std::vector<std::string> *>(pointer)->size();
}

JNIEXPORT jstring JNICALL Java_com_lordatro_quotesmgr_BaseTimeframes_getNative(JNIEnv *env, jobject, jlong pointer,
		jint index)
{
	std::vector<std::string> *items = reinterpret_cast<std::vector<std::string> *>(pointer);
	if (index < 0 || index >= (jint)items->size())
	{
		throwError(env, "the timeframe index is out of range", BadArgument);
		return nullptr;
	}
	return env->NewStringUTF((*items)[index].c_str());
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_BaseTimeframes_releaseNative(JNIEnv *, jclass, jlong pointer)
{
	delete reinterpret_cast<std::vector<std::string> *>(pointer);
}
