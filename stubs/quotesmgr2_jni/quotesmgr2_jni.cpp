// Stand-in for quotesmgr2_jni, the native quotes manager library, which is another maker's and can't be
// had. It implements the JNI calls of com.lordatro.quotesmgr as ../shared/DESIGN.md describes them:
// state lives in C++ objects whose addresses are the jlong pointers; every failing call throws
// QuotesManagerError(message, code, 0).
#include <jni.h>

#include <atomic>
#include <cmath>
#include <cstdlib>
#include <filesystem>
#include <map>
#include <mutex>
#include <string>
#include <vector>

#include "com_lordatro_quotesmgr_BaseTimeframes.h"
#include "com_lordatro_quotesmgr_CandlePeriod.h"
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

// ---- Dates: OLE dates (days since 1899-12-30, US/Eastern wall time), worked in whole milliseconds ----

const long long kMillisPerHour = 3600000LL;
const long long kMillisPerDay = 24 * kMillisPerHour;
const long long kOleDayOfUnixEpoch = 25569;

long long toMillis(double ole) { return std::llround(ole * kMillisPerDay); }
double toOle(long long millis) { return (double)millis / kMillisPerDay; }

long long floorDiv(long long value, long long divisor)
{
	long long quotient = value / divisor;
	return (value % divisor != 0 && (value < 0) != (divisor < 0)) ? quotient - 1 : quotient;
}

// The OLE day number of a civil date (month 1..12, which may run past 12 into the next years).
long long oleDay(long long year, long long month, long long day)
{
	year += floorDiv(month - 1, 12);
	month = month - 1 - 12 * floorDiv(month - 1, 12) + 1;
	year -= month <= 2;
	long long era = floorDiv(year, 400);
	long long yearOfEra = year - era * 400;
	long long dayOfYear = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
	long long dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
	return era * 146097 + dayOfEra - 719468 + kOleDayOfUnixEpoch;
}

struct CivilDate { long long year, month, day; };

CivilDate civilDate(long long oleDayNumber)
{
	long long days = oleDayNumber - kOleDayOfUnixEpoch + 719468;
	long long era = floorDiv(days, 146097);
	long long dayOfEra = days - era * 146097;
	long long yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
	long long dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
	long long monthIndex = (5 * dayOfYear + 2) / 153;
	long long month = monthIndex < 10 ? monthIndex + 3 : monthIndex - 9;
	return {yearOfEra + era * 400 + (month <= 2), month, dayOfYear - (153 * monthIndex + 2) / 5 + 1};
}

// 0 = Sunday.
int weekday(long long oleDayNumber) { return (int)(oleDayNumber + 6 - 7 * floorDiv(oleDayNumber + 6, 7)); }

// The trading day that holds the given moment, when trading days start hourOffset hours after midnight.
long long tradingDay(long long millis, int hourOffset)
{
	return floorDiv(millis - hourOffset * kMillisPerHour, kMillisPerDay);
}

long long dayStart(long long oleDayNumber, int hourOffset)
{
	return oleDayNumber * kMillisPerDay + hourOffset * kMillisPerHour;
}

void setDouble(JNIEnv *env, jobject holder, double value)
{
	env->SetDoubleField(holder, env->GetFieldID(env->FindClass("java/lang/Double"), "value", "D"), value);
}

void setInteger(JNIEnv *env, jobject holder, int value)
{
	env->SetIntField(holder, env->GetFieldID(env->FindClass("java/lang/Integer"), "value", "I"), value);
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

// ---- CandlePeriod -----------------------------------------------------------------------------

namespace {

// The codes of CandlePeriod.Unit.
enum { Tick = 0, Minute = 1, Hour = 2, Day = 3, Week = 4, Month = 5 };

bool validPeriod(int unit, int length)
{
	switch (unit)
	{
	case Tick:
	case Day:
	case Week:
		return length == 1;
	case Minute:
		return length > 0 && 60 % length == 0;
	case Hour:
		return length > 0 && 24 % length == 0;
	case Month:
		return length > 0 && 12 % length == 0;
	default:
		return false;
	}
}

} // namespace

JNIEXPORT jboolean JNICALL Java_com_lordatro_quotesmgr_CandlePeriod_validateNative(JNIEnv *, jclass, jint unit,
		jint length)
{
	return validPeriod(unit, length);
}

JNIEXPORT jboolean JNICALL Java_com_lordatro_quotesmgr_CandlePeriod_parsePeriodNative(JNIEnv *env, jclass,
		jstring period, jobject unitOut, jobject lengthOut)
{
	static const std::string kUnits = "tmHDWM";
	std::string text = toString(env, period);
	if (text.size() < 2 || kUnits.find(text[0]) == std::string::npos ||
			text.find_first_not_of("0123456789", 1) != std::string::npos || text.size() > 10)
		return false;
	int unit = (int)kUnits.find(text[0]);
	int length = std::atoi(text.c_str() + 1);
	if (!validPeriod(unit, length))
		return false;
	setInteger(env, unitOut, unit);
	setInteger(env, lengthOut, length);
	return true;
}

JNIEXPORT jboolean JNICALL Java_com_lordatro_quotesmgr_CandlePeriod_getCandleNative(JNIEnv *env, jclass,
		jdouble time, jobject startOut, jobject endOut, jint unit, jint length, jint hourOffset, jint weekOffset)
{
	if (unit == Tick || !validPeriod(unit, length))
		return false;
	long long millis = toMillis(time);
	long long day = tradingDay(millis, hourOffset);
	long long start, end;
	if (unit == Minute || unit == Hour)
	{
		long long size = length * (unit == Minute ? 60000LL : kMillisPerHour);
		start = dayStart(day, hourOffset) + floorDiv(millis - dayStart(day, hourOffset), size) * size;
		end = start + size;
	}
	else if (unit == Day)
	{
		start = dayStart(day, hourOffset);
		end = start + kMillisPerDay;
	}
	else if (unit == Week)
	{
		// The trading Monday, moved by the week offset in days, on or before the trading day.
		int first = (int)(1 + weekOffset - 7 * floorDiv(1 + weekOffset, 7));
		long long back = (weekday(day) - first + 7) % 7;
		start = dayStart(day - back, hourOffset);
		end = start + 7 * kMillisPerDay;
	}
	else
	{
		CivilDate date = civilDate(day);
		long long month = (date.month - 1) / length * length + 1;
		start = dayStart(oleDay(date.year, month, 1), hourOffset);
		end = dayStart(oleDay(date.year, month + length, 1), hourOffset);
	}
	setDouble(env, startOut, toOle(start));
	setDouble(env, endOut, toOle(end));
	return true;
}

JNIEXPORT jdouble JNICALL Java_com_lordatro_quotesmgr_CandlePeriod_getTradingDayStartNative(JNIEnv *, jclass,
		jdouble time, jint hourOffset)
{
	return toOle(dayStart(tradingDay(toMillis(time), hourOffset), hourOffset));
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_CandlePeriod_getTradingMonthNative(JNIEnv *env, jclass,
		jdouble time, jobject startOut, jobject endOut, jint hourOffset)
{
	CivilDate date = civilDate(tradingDay(toMillis(time), hourOffset));
	setDouble(env, startOut, toOle(dayStart(oleDay(date.year, date.month, 1), hourOffset)));
	setDouble(env, endOut, toOle(dayStart(oleDay(date.year, date.month + 1, 1), hourOffset)));
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_CandlePeriod_getTradingYearNative(JNIEnv *env, jclass,
		jdouble time, jobject startOut, jobject endOut, jint hourOffset)
{
	CivilDate date = civilDate(tradingDay(toMillis(time), hourOffset));
	setDouble(env, startOut, toOle(dayStart(oleDay(date.year, 1, 1), hourOffset)));
	setDouble(env, endOut, toOle(dayStart(oleDay(date.year + 1, 1, 1), hourOffset)));
}

JNIEXPORT jboolean JNICALL Java_com_lordatro_quotesmgr_CandlePeriod_isNonTradingNative(JNIEnv *env, jclass,
		jdouble date, jint hourOffset, jobject lastendOut)
{
	long long day = tradingDay(toMillis(date), hourOffset);
	int dayOfWeek = weekday(day);
	if (dayOfWeek != 0 && dayOfWeek != 6)
		return false;
	setDouble(env, lastendOut, toOle(dayStart(day + (dayOfWeek == 6 ? 2 : 1), hourOffset)));
	return true;
}
