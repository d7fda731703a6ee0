// Stand-in for quotesmgr2_jni, the native quotes manager library, which is another maker's and can't be
// had. It implements the JNI calls of com.lordatro.quotesmgr as ../shared/DESIGN.md describes them:
// state lives in C++ objects whose addresses are the jlong pointers; every failing call throws
// QuotesManagerError(message, code, 0).
#include <jni.h>

#include <algorithm>
#include <atomic>
#include <cmath>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <fstream>
#include <filesystem>
#include <map>
#include <mutex>
#include <set>
#include <string>
#include <sstream>
#include <vector>

#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include "com_lordatro_quotesmgr_BaseTimeframes.h"
#include "com_lordatro_quotesmgr_CandlePeriod.h"
#include "com_lordatro_quotesmgr_Instrument.h"
#include "com_lordatro_quotesmgr_Instruments.h"
#include "com_lordatro_quotesmgr_PrepareQuotesTask.h"
#include "com_lordatro_quotesmgr_QuotesManager.h"
#include "com_lordatro_quotesmgr_QuotesManagerFactory.h"
#include "com_lordatro_quotesmgr_ReceiveBarQuotesTask.h"
#include "com_lordatro_quotesmgr_RemoveQuotesTask.h"
#include "com_lordatro_quotesmgr_Task.h"
#include "com_lordatro_quotesmgr_UpdateInstrumentsTask.h"
#include "com_lordatro_quotesmgr_UpdateQuotesCatalogTask.h"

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
enum { QuotesPrepared = 0, QuotesPrepareRequired = 1, NoQuotes = 2, OutOfCatalogRange = 3 };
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

// ---- The archive server's files ------------------------------------------------------------

std::vector<std::string> split(const std::string &text, char separator)
{
	std::vector<std::string> parts;
	std::string part;
	std::istringstream stream(text);
	while (std::getline(stream, part, separator))
		if (!part.empty() || separator == ',')
			parts.push_back(part);
	return parts;
}

// The lines of a file that are neither comments nor empty.
std::vector<std::string> dataLines(const std::string &text)
{
	std::vector<std::string> lines;
	for (std::string line : split(text, '\n'))
	{
		if (!line.empty() && line.back() == '\r')
			line.pop_back();
		if (!line.empty() && line[0] != '#')
			lines.push_back(line);
	}
	return lines;
}

struct InstrumentInfo
{
	std::string name;
	std::string currency;
	int precision = 0;
	double pointSize = 0;
	int type = 0;
	int baseUnitSize = 0;
	int multiplier = 0;
	std::vector<std::string> timeframes;
	// The oldest and latest bar of each updated catalog, taken when the list is handed out.
	std::map<std::string, std::pair<double, double>> dates;
};

std::vector<InstrumentInfo> parseInstruments(const std::string &text)
{
	std::vector<InstrumentInfo> result;
	for (const std::string &line : dataLines(text))
	{
		std::vector<std::string> fields = split(line, ',');
		if (fields.size() < 8)
			continue;
		InstrumentInfo info;
		info.name = fields[0];
		info.currency = fields[1];
		info.precision = std::atoi(fields[2].c_str());
		info.pointSize = std::atof(fields[3].c_str());
		info.type = std::atoi(fields[4].c_str());
		info.baseUnitSize = std::atoi(fields[5].c_str());
		info.multiplier = std::atoi(fields[6].c_str());
		info.timeframes = split(fields[7], ' ');
		result.push_back(info);
	}
	return result;
}

struct Bar
{
	long long millis;	// the OLE date in milliseconds
	int year;
	double values[9];	// bid open, high, low, close, ask open, high, low, close, volume
	std::string line;	// the line as downloaded
};

std::vector<Bar> parseBars(const std::string &text)
{
	std::vector<Bar> result;
	for (const std::string &line : dataLines(text))
	{
		std::vector<std::string> fields = split(line, ',');
		int year, month, day, hour, minute;
		if (fields.size() < 10 ||
				std::sscanf(fields[0].c_str(), "%d-%d-%d %d:%d", &year, &month, &day, &hour, &minute) != 5)
			continue;
		Bar bar;
		bar.millis = oleDay(year, month, day) * kMillisPerDay + (hour * 60LL + minute) * 60000LL;
		bar.year = year;
		for (int i = 0; i < 9; i++)
			bar.values[i] = std::atof(fields[i + 1].c_str());
		bar.line = line;
		result.push_back(bar);
	}
	return result;
}

std::string catalogKey(const std::string &instrument, const std::string &timeframe)
{
	return instrument + "|" + timeframe;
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
	std::atomic<int> weekendMode{WeekendCandleShow};
	std::atomic<int> openPriceMode{OpenPriceFirstTick};
	std::atomic<jlong> storageLimit{0};
	bool instrumentsUpdated = false;
	std::vector<InstrumentInfo> instruments;
	// One catalog a (instrument, timeframe) pair, present once it is updated.
	std::map<std::string, std::vector<Bar>> catalogs;

	void addRef() { refs++; }
	void release()
	{
		if (--refs == 0)
			delete this;
	}
};

Manager *manager(jlong pointer) { return reinterpret_cast<Manager *>(pointer); }

// ---- Downloads: HTTP/1.0 GET, straight to the server or through the process-wide proxy ------

struct Proxy
{
	std::string host;
	int port = 0;
	std::string user;
	std::string password;
};

std::mutex gProxyLock;
Proxy gProxy;

std::string base64(const std::string &text)
{
	static const char kDigits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	std::string result;
	for (size_t i = 0; i < text.size(); i += 3)
	{
		unsigned value = (unsigned char)text[i] << 16;
		if (i + 1 < text.size())
			value |= (unsigned char)text[i + 1] << 8;
		if (i + 2 < text.size())
			value |= (unsigned char)text[i + 2];
		result += kDigits[(value >> 18) & 63];
		result += kDigits[(value >> 12) & 63];
		result += i + 1 < text.size() ? kDigits[(value >> 6) & 63] : '=';
		result += i + 2 < text.size() ? kDigits[value & 63] : '=';
	}
	return result;
}

struct Download
{
	int error = 0;	// 0, or the ErrorCode of the failure
	std::string message;
	std::string body;
};

// GETs path ("/instruments.csv") from the manager's server.
Download download(const Manager *manager, const std::string &path)
{
	Proxy proxy;
	{
		std::lock_guard<std::mutex> guard(gProxyLock);
		proxy = gProxy;
	}
	std::string server = manager->host + ":" + std::to_string(manager->port);
	std::string request = "GET " + path + " HTTP/1.0\r\nHost: " + server + "\r\n";
	std::string host = manager->host;
	int port = manager->port;
	if (!proxy.host.empty())
	{
		request = "GET http://" + server + path + " HTTP/1.0\r\nHost: " + server + "\r\n";
		if (!proxy.user.empty())
			request += "Proxy-Authorization: Basic " + base64(proxy.user + ":" + proxy.password) + "\r\n";
		host = proxy.host;
		port = proxy.port;
	}
	request += "\r\n";

	Download result;
	addrinfo hints = {};
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	addrinfo *addresses = nullptr;
	int socketFd = -1;
	if (getaddrinfo(host.c_str(), std::to_string(port).c_str(), &hints, &addresses) == 0)
	{
		for (addrinfo *address = addresses; address != nullptr && socketFd < 0; address = address->ai_next)
		{
			socketFd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
			if (socketFd >= 0 && connect(socketFd, address->ai_addr, address->ai_addrlen) != 0)
			{
				close(socketFd);
				socketFd = -1;
			}
		}
		freeaddrinfo(addresses);
	}
	if (socketFd < 0)
	{
		result.error = QuotesServerConnectionError;
		result.message = "cannot connect to " + host + ":" + std::to_string(port);
		return result;
	}

	timeval timeout = {30, 0};
	setsockopt(socketFd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
	std::string response;
	if (send(socketFd, request.data(), request.size(), MSG_NOSIGNAL) == (ssize_t)request.size())
	{
		char buffer[8192];
		ssize_t count;
		while ((count = recv(socketFd, buffer, sizeof(buffer), 0)) > 0)
		{
			response.append(buffer, count);
			// Stop at the end of the body when the server says its length and keeps the connection.
			size_t headerEnd = response.find("\r\n\r\n");
			if (headerEnd == std::string::npos)
				continue;
			std::string header = response.substr(0, headerEnd);
			for (char &c : header)
				c = (char)std::tolower((unsigned char)c);
			size_t length = header.find("\r\ncontent-length:");
			if (length != std::string::npos &&
					response.size() >= headerEnd + 4 + std::strtoul(header.c_str() + length + 17, nullptr, 10))
				break;
		}
	}
	close(socketFd);

	size_t headerEnd = response.find("\r\n\r\n");
	int status = 0;
	if (headerEnd == std::string::npos || std::sscanf(response.c_str(), "HTTP/%*d.%*d %d", &status) != 1)
	{
		result.error = QuotesServerConnectionError;
		result.message = "no answer from " + host + ":" + std::to_string(port);
	}
	else if (status == 404)
	{
		result.error = QuotesNotFound;
		result.message = path + " is not on the server";
	}
	else if (status != 200)
	{
		result.error = LoadingError;
		result.message = "the server answered " + std::to_string(status) + " for " + path;
	}
	else
		result.body = response.substr(headerEnd + 4);
	return result;
}

// ---- Tasks and their callbacks --------------------------------------------------------------

enum TaskKind { UpdateInstruments, UpdateQuotesCatalog, PrepareQuotes, ReceiveBarQuotes, RemoveQuotes };

const char *const kTaskClasses[] = {
	"com/lordatro/quotesmgr/UpdateInstrumentsTask",
	"com/lordatro/quotesmgr/UpdateQuotesCatalogTask",
	"com/lordatro/quotesmgr/PrepareQuotesTask",
	"com/lordatro/quotesmgr/ReceiveBarQuotesTask",
	"com/lordatro/quotesmgr/RemoveQuotesTask"};

// The Java callback and the manager's TaskStorage; held by the Java task object and by the native task.
struct Callback
{
	std::atomic<int> refs{1};
	jobject callback;
	jobject taskStorage;
	std::atomic<bool> suppressed{false};
};

void releaseCallback(JNIEnv *env, Callback *callback)
{
	if (--callback->refs == 0)
	{
		env->DeleteGlobalRef(callback->callback);
		env->DeleteGlobalRef(callback->taskStorage);
		delete callback;
	}
}

struct Task
{
	std::atomic<int> refs{1};
	TaskKind kind;
	Manager *manager;
	Callback *callback;
	jweak javaTask = nullptr;
	std::atomic<bool> canceled{false};
	std::string instrument;
	std::string timeframe;
	double start = 0;
	double end = 0;
	int count = 0;
	int totalSubtasks = 0;
	std::vector<int> years;
};

Task *task(jlong pointer) { return reinterpret_cast<Task *>(pointer); }

void releaseTask(JNIEnv *env, Task *task)
{
	if (--task->refs == 0)
	{
		if (task->javaTask != nullptr)
			env->DeleteWeakGlobalRef(task->javaTask);
		releaseCallback(env, task->callback);
		task->manager->release();
		delete task;
	}
}

jlong createCallback(JNIEnv *env, jobject callback, jobject taskStorage)
{
	Callback *result = new Callback();
	result->callback = env->NewGlobalRef(callback);
	result->taskStorage = env->NewGlobalRef(taskStorage);
	return reinterpret_cast<jlong>(result);
}

Task *createTask(TaskKind kind, jlong managerPointer, jlong callbackPointer)
{
	Task *result = new Task();
	result->kind = kind;
	result->manager = manager(managerPointer);
	result->manager->addRef();
	result->callback = reinterpret_cast<Callback *>(callbackPointer);
	result->callback->refs++;
	return result;
}

// Calls a method of the task's Java callback with the Java task first and args after it; the
// callback's exception is printed and cleared. Returns false once the task is canceled.
bool notify(JNIEnv *env, Task *task, const char *method, const char *signatureTail, std::vector<jvalue> args = {})
{
	if (!task->callback->suppressed)
	{
		jobject javaTask = env->NewLocalRef(task->javaTask);
		std::string signature = std::string("(L") + kTaskClasses[task->kind] + ";" + signatureTail;
		jclass cls = env->GetObjectClass(task->callback->callback);
		jmethodID id = env->GetMethodID(cls, method, signature.c_str());
		jvalue first;
		first.l = javaTask;
		args.insert(args.begin(), first);
		if (id != nullptr)
			env->CallVoidMethodA(task->callback->callback, id, args.data());
		if (env->ExceptionCheck())
		{
			env->ExceptionDescribe();
			env->ExceptionClear();
		}
		env->DeleteLocalRef(cls);
		env->DeleteLocalRef(javaTask);
	}
	return !task->canceled;
}

// Downloads the task's pair's file, <instrument>/<timeframe>.csv.
Download downloadPair(const Task *task)
{
	return download(task->manager, "/" + task->instrument + "/" + task->timeframe + ".csv");
}

bool completed(JNIEnv *env, Task *task) { return notify(env, task, "onTaskCompleted", ")V"); }

// onTaskFailed, or update for the tasks that report each subtask; a code of 0 passes a null error.
bool report(JNIEnv *env, Task *task, const char *method, int code, const std::string &message)
{
	jvalue error;
	error.l = code == 0 ? nullptr : makeError(env, message, code);
	bool result = notify(env, task, method, "Lcom/lordatro/quotesmgr/QuotesManagerError;)V", {error});
	if (error.l != nullptr)
		env->DeleteLocalRef(error.l);
	return result;
}

// Each task's run; a run returns false when it was canceled from inside one of its callbacks.
bool runUpdateInstruments(JNIEnv *env, Task *task)
{
	Download file = download(task->manager, "/instruments.csv");
	if (file.error != 0)
		return report(env, task, "onTaskFailed", file.error, file.message);
	{
		std::lock_guard<std::mutex> guard(task->manager->lock);
		task->manager->instruments = parseInstruments(file.body);
		task->manager->instrumentsUpdated = true;
	}
	return completed(env, task);
}

bool runUpdateQuotesCatalog(JNIEnv *env, Task *task)
{
	Download file = downloadPair(task);
	if (file.error != 0)
		return report(env, task, "onTaskFailed", file.error, file.message);
	{
		std::lock_guard<std::mutex> guard(task->manager->lock);
		task->manager->catalogs[catalogKey(task->instrument, task->timeframe)] = parseBars(file.body);
	}
	return completed(env, task);
}

// The bars of a pair's catalog, empty when it is not updated.
std::vector<Bar> catalog(Manager *manager, const std::string &instrument, const std::string &timeframe, bool *updated)
{
	std::lock_guard<std::mutex> guard(manager->lock);
	auto found = manager->catalogs.find(catalogKey(instrument, timeframe));
	if (updated != nullptr)
		*updated = found != manager->catalogs.end();
	return found == manager->catalogs.end() ? std::vector<Bar>() : found->second;
}

// ---- Storage and selection ------------------------------------------------------------------

fs::path pairFolder(const Manager *manager, const std::string &instrument, const std::string &timeframe)
{
	return manager->storage / instrument / timeframe;
}

fs::path yearFile(const Manager *manager, const std::string &instrument, const std::string &timeframe, int year)
{
	return pairFolder(manager, instrument, timeframe) / (std::to_string(year) + ".csv");
}

// The bytes of the stored year files under folder, less the file left out.
long long storedBytes(const fs::path &folder, const fs::path &leftOut = fs::path())
{
	long long total = 0;
	std::error_code error;
	for (fs::recursive_directory_iterator it(folder, error), end; !error && it != end; it.increment(error))
		if (it->is_regular_file() && it->path().extension() == ".csv" && it->path() != leftOut)
			total += (long long)it->file_size();
	return total;
}

// A year's lines as downloaded, as its stored file holds them.
std::string yearText(const std::vector<Bar> &bars, int year)
{
	std::string text;
	for (const Bar &bar : bars)
		if (bar.year == year)
			text += bar.line + "\n";
	return text;
}

// The selected bars [first, last) of a catalog: those at or before end (no end: all), of them those at
// or after start; the latest minCount instead when fewer, or when there is no start.
std::pair<size_t, size_t> select(const std::vector<Bar> &bars, double start, double end, int minCount)
{
	size_t last = bars.size();
	if (end != 0)
		while (last > 0 && bars[last - 1].millis > toMillis(end))
			last--;
	size_t first = 0;
	if (start != 0)
		while (first < last && bars[first].millis < toMillis(start))
			first++;
	if (minCount > 0 && (start == 0 || last - first < (size_t)minCount))
		first = last > (size_t)minCount ? last - minCount : 0;
	return {first, last};
}

std::set<int> selectedYears(const std::vector<Bar> &bars, std::pair<size_t, size_t> range)
{
	std::set<int> years;
	for (size_t i = range.first; i < range.second; i++)
		years.insert(bars[i].year);
	return years;
}

// areQuotesPrepared's status; amount gets the bytes of the selected years not stored yet.
int preparedStatus(Manager *manager, const std::string &instrument, const std::string &timeframe, double start,
		double end, int minCount, long long *amount)
{
	*amount = 0;
	bool updated;
	std::vector<Bar> bars = catalog(manager, instrument, timeframe, &updated);
	if (bars.empty() || (start != 0 && toMillis(start) > bars.back().millis) ||
			(end != 0 && toMillis(end) < bars.front().millis))
		return OutOfCatalogRange;
	std::pair<size_t, size_t> range = select(bars, start, end, minCount);
	if (range.first == range.second)
		return NoQuotes;
	for (int year : selectedYears(bars, range))
		if (!fs::exists(yearFile(manager, instrument, timeframe, year)))
			*amount += yearText(bars, year).size();
	return *amount == 0 ? QuotesPrepared : QuotesPrepareRequired;
}

bool runPrepareQuotes(JNIEnv *env, Task *task)
{
	Manager *owner = task->manager;
	Download file = downloadPair(task);
	if (file.error != 0)
		return report(env, task, "update", file.error, file.message) && completed(env, task);
	std::vector<Bar> bars = parseBars(file.body);
	for (int year : task->years)
	{
		fs::path path = yearFile(owner, task->instrument, task->timeframe, year);
		std::string text = yearText(bars, year);
		jlong limit = owner->storageLimit;
		int code = 0;
		std::string message;
		if (limit != 0 && storedBytes(owner->storage, path) + (long long)text.size() > limit)
		{
			code = LimitReached;
			message = "storing " + path.string() + " would pass the storage limit";
		}
		else
		{
			std::error_code error;
			fs::create_directories(path.parent_path(), error);
			std::ofstream out(path, std::ios::binary);
			if (!(out << text))
			{
				code = OtherError;
				message = "cannot write " + path.string();
			}
		}
		if (!report(env, task, "update", code, message))
			return false;
	}
	return completed(env, task);
}

bool isWeekendBar(const Bar &bar, int dayOffset)
{
	int dayOfWeek = weekday(tradingDay(bar.millis, dayOffset));
	return dayOfWeek == 0 || dayOfWeek == 6;
}

// Folds bar into the next one: the open of the earlier, the highest high, the lowest low, the volumes
// added, the date and close of the next.
Bar merge(const Bar &earlier, Bar next)
{
	for (int side = 0; side < 8; side += 4)
	{
		next.values[side] = earlier.values[side];
		next.values[side + 1] = std::max(earlier.values[side + 1], next.values[side + 1]);
		next.values[side + 2] = std::min(earlier.values[side + 2], next.values[side + 2]);
	}
	next.values[8] += earlier.values[8];
	return next;
}

bool runReceiveBarQuotes(JNIEnv *env, Task *task)
{
	Manager *owner = task->manager;
	std::vector<Bar> catalogBars = catalog(owner, task->instrument, task->timeframe, nullptr);
	std::pair<size_t, size_t> range = select(catalogBars, task->start, task->end, task->count);
	std::vector<Bar> bars;
	if (range.first < range.second)
	{
		long long first = catalogBars[range.first].millis;
		long long last = catalogBars[range.second - 1].millis;
		// A year's bars come from its stored file, else from a download of the pair's file.
		std::vector<Bar> downloaded;
		bool isDownloaded = false;
		for (int year : selectedYears(catalogBars, range))
		{
			std::ifstream in(yearFile(owner, task->instrument, task->timeframe, year), std::ios::binary);
			std::vector<Bar> source;
			if (in)
			{
				std::ostringstream text;
				text << in.rdbuf();
				source = parseBars(text.str());
			}
			else
			{
				if (!isDownloaded)
				{
					Download file = downloadPair(task);
					if (file.error != 0)
						return report(env, task, "onTaskFailed", file.error, file.message);
					downloaded = parseBars(file.body);
					isDownloaded = true;
				}
				source = downloaded;
			}
			for (const Bar &bar : source)
				if (bar.year == year && bar.millis >= first && bar.millis <= last)
					bars.push_back(bar);
		}
	}

	int weekendMode = owner->weekendMode;
	int openPriceMode = owner->openPriceMode;
	if (task->timeframe == "D1" && weekendMode != WeekendCandleShow)
	{
		std::vector<Bar> kept;
		std::vector<Bar> pending;	// the weekend bars waiting for the next bar
		for (const Bar &bar : bars)
		{
			if (!isWeekendBar(bar, owner->dayOffset))
			{
				Bar result = bar;
				for (auto it = pending.rbegin(); it != pending.rend(); ++it)
					result = merge(*it, result);
				pending.clear();
				kept.push_back(result);
			}
			else if (weekendMode == WeekendCandleMergeToNextWeek)
				pending.push_back(bar);
		}
		kept.insert(kept.end(), pending.begin(), pending.end());
		bars = kept;
	}
	if (openPriceMode == OpenPricePrevClose)
		for (size_t i = 1; i < bars.size(); i++)
		{
			bars[i].values[0] = bars[i - 1].values[3];
			bars[i].values[4] = bars[i - 1].values[7];
		}

	jclass utils = env->FindClass("com/lordatro/quotesmgr/Utils");
	jmethodID toCalendar = env->GetStaticMethodID(utils, "oleDateToCalendar", "(D)Ljava/util/Calendar;");
	for (const Bar &bar : bars)
	{
		std::vector<jvalue> args(10);
		args[0].l = env->CallStaticObjectMethod(utils, toCalendar, toOle(bar.millis));
		for (int i = 0; i < 9; i++)
			args[i + 1].d = bar.values[i];
		bool going = notify(env, task, "onBarQuote", "Ljava/util/Calendar;DDDDDDDDD)V", args);
		env->DeleteLocalRef(args[0].l);
		if (!going)
			return false;
	}
	return completed(env, task);
}

bool runRemoveQuotes(JNIEnv *env, Task *task)
{
	for (int year : task->years)
	{
		std::error_code error;
		fs::remove(yearFile(task->manager, task->instrument, task->timeframe, year), error);
		if (!report(env, task, "update", 0, std::string()))
			return false;
	}
	return completed(env, task);
}

// Creates a prepare or receive task: BadArgument for another timeframe or an end before the start,
// QuotesNotFound while the pair's catalog is not updated.
jlong createQuotesTask(JNIEnv *env, TaskKind kind, jlong pointer, jstring instrument, jdouble start, jdouble end,
		jint count, jstring timeframe, jlong callbackPointer)
{
	std::string name = toString(env, instrument);
	std::string base = toString(env, timeframe);
	if (!isBaseTimeframe(base) || (start != 0 && end != 0 && end < start))
	{
		throwError(env, isBaseTimeframe(base) ? "the end is before the start" : base + " is not a base timeframe",
				BadArgument);
		return 0;
	}
	bool updated;
	std::vector<Bar> bars = catalog(manager(pointer), name, base, &updated);
	if (!updated)
	{
		throwError(env, "the catalog of " + name + " " + base + " is not updated", QuotesNotFound);
		return 0;
	}
	Task *result = createTask(kind, pointer, callbackPointer);
	result->instrument = name;
	result->timeframe = base;
	result->start = start;
	result->end = end;
	result->count = count;
	std::set<int> years = selectedYears(bars, select(bars, start, end, count));
	result->years.assign(years.begin(), years.end());
	result->totalSubtasks = (int)years.size();
	return reinterpret_cast<jlong>(result);
}

bool run(JNIEnv *env, Task *task)
{
	switch (task->kind)
	{
	case UpdateInstruments:
		return runUpdateInstruments(env, task);
	case UpdateQuotesCatalog:
		return runUpdateQuotesCatalog(env, task);
	case PrepareQuotes:
		return runPrepareQuotes(env, task);
	case ReceiveBarQuotes:
		return runReceiveBarQuotes(env, task);
	default:
		return runRemoveQuotes(env, task);
	}
}

jstring newString(JNIEnv *env, const std::string &value) { return env->NewStringUTF(value.c_str()); }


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

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_QuotesManagerFactory_setProxyNative(JNIEnv *env, jclass,
		jstring host, jint port, jstring user, jstring password)
{
	// A null or empty host turns the proxy off.
	std::lock_guard<std::mutex> guard(gProxyLock);
	gProxy.host = toString(env, host);
	gProxy.port = port;
	gProxy.user = toString(env, user);
	gProxy.password = toString(env, password);
}

// ---- QuotesManager: tasks, instruments and catalogs -----------------------------------------

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_QuotesManager_executeTaskNative(JNIEnv *env, jobject, jlong,
		jlong taskPointer)
{
	Task *current = task(taskPointer);
	current->refs++;
	if (current->canceled || !run(env, current))
		notify(env, current, "onTaskCanceled", ")V");

	jobject javaTask = env->NewLocalRef(current->javaTask);
	jclass storage = env->GetObjectClass(current->callback->taskStorage);
	env->CallVoidMethod(current->callback->taskStorage,
			env->GetMethodID(storage, "unregisterTask", "(Lcom/lordatro/quotesmgr/Task;)V"), javaTask);
	env->DeleteLocalRef(storage);
	env->DeleteLocalRef(javaTask);
	releaseTask(env, current);
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_QuotesManager_cancelTaskNative(JNIEnv *, jobject, jlong,
		jlong taskPointer)
{
	task(taskPointer)->canceled = true;
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createUpdateInstrumentsCallbackNative(JNIEnv *env,
		jobject, jobject callback, jobject taskStorage)
{
	return createCallback(env, callback, taskStorage);
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createUpdateInstrumentsTaskNative(JNIEnv *, jobject,
		jlong pointer, jlong callbackPointer)
{
	return reinterpret_cast<jlong>(createTask(UpdateInstruments, pointer, callbackPointer));
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createUpdateQuotesCatalogCallbackNative(
		JNIEnv *env, jobject, jobject callback, jobject taskStorage)
{
	return createCallback(env, callback, taskStorage);
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createUpdateQuotesCatalogTaskNative(JNIEnv *env,
		jobject, jlong pointer, jstring instrument, jstring timeframe, jlong callbackPointer)
{
	std::string base = toString(env, timeframe);
	if (!isBaseTimeframe(base))
	{
		throwError(env, base + " is not a base timeframe", BadArgument);
		return 0;
	}
	Task *result = createTask(UpdateQuotesCatalog, pointer, callbackPointer);
	result->instrument = toString(env, instrument);
	result->timeframe = base;
	return reinterpret_cast<jlong>(result);
}

JNIEXPORT jboolean JNICALL Java_com_lordatro_quotesmgr_QuotesManager_areInstrumentsUpdatedNative(JNIEnv *, jobject,
		jlong pointer)
{
	std::lock_guard<std::mutex> guard(manager(pointer)->lock);
	return manager(pointer)->instrumentsUpdated;
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_getInstrumentsNative(JNIEnv *, jobject,
		jlong pointer)
{
	Manager *owner = manager(pointer);
	std::lock_guard<std::mutex> guard(owner->lock);
	std::vector<InstrumentInfo> *result = new std::vector<InstrumentInfo>(owner->instruments);
	for (InstrumentInfo &info : *result)
		for (const std::string &timeframe : info.timeframes)
		{
			auto found = owner->catalogs.find(catalogKey(info.name, timeframe));
			if (found != owner->catalogs.end() && !found->second.empty())
				info.dates[timeframe] = {toOle(found->second.front().millis), toOle(found->second.back().millis)};
		}
	return reinterpret_cast<jlong>(result);
}

JNIEXPORT jboolean JNICALL Java_com_lordatro_quotesmgr_QuotesManager_isQuotesCatalogUpdatedNative(JNIEnv *env, jobject,
		jlong pointer, jstring instrument, jstring timeframe)
{
	bool updated;
	catalog(manager(pointer), toString(env, instrument), toString(env, timeframe), &updated);
	return updated;
}

JNIEXPORT jdouble JNICALL Java_com_lordatro_quotesmgr_QuotesManager_getOldestQuoteDateNative(JNIEnv *env, jobject,
		jlong pointer, jstring instrument, jstring timeframe)
{
	std::vector<Bar> bars = catalog(manager(pointer), toString(env, instrument), toString(env, timeframe), nullptr);
	return bars.empty() ? 0.0 : toOle(bars.front().millis);
}

JNIEXPORT jdouble JNICALL Java_com_lordatro_quotesmgr_QuotesManager_getLatestQuoteDateNative(JNIEnv *env, jobject,
		jlong pointer, jstring instrument, jstring timeframe)
{
	std::vector<Bar> bars = catalog(manager(pointer), toString(env, instrument), toString(env, timeframe), nullptr);
	return bars.empty() ? 0.0 : toOle(bars.back().millis);
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createPrepareQuotesCallbackNative(JNIEnv *env,
		jobject, jobject callback, jobject taskStorage)
{
	return createCallback(env, callback, taskStorage);
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createPrepareQuotesTaskNative(JNIEnv *env, jobject,
		jlong pointer, jstring instrument, jdouble start, jdouble end, jint count, jstring timeframe,
		jlong callbackPointer)
{
	return createQuotesTask(env, PrepareQuotes, pointer, instrument, start, end, count, timeframe, callbackPointer);
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createReceiveBarQuotesCallbackNative(JNIEnv *env,
		jobject, jobject callback, jobject taskStorage)
{
	return createCallback(env, callback, taskStorage);
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createReceiveBarQuotesTaskNative(JNIEnv *env,
		jobject, jlong pointer, jstring instrument, jdouble start, jdouble end, jint count, jstring timeframe,
		jlong callbackPointer)
{
	return createQuotesTask(env, ReceiveBarQuotes, pointer, instrument, start, end, count, timeframe,
			callbackPointer);
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createRemoveQuotesCallbackNative(JNIEnv *env,
		jobject, jobject callback, jobject taskStorage)
{
	return createCallback(env, callback, taskStorage);
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_createRemoveQuotesTaskNative(JNIEnv *env, jobject,
		jlong pointer, jstring instrument, jstring timeframe, jlong callbackPointer)
{
	std::string base = toString(env, timeframe);
	if (!isBaseTimeframe(base))
	{
		throwError(env, base + " is not a base timeframe", BadArgument);
		return 0;
	}
	Task *result = createTask(RemoveQuotes, pointer, callbackPointer);
	result->instrument = toString(env, instrument);
	result->timeframe = base;
	return reinterpret_cast<jlong>(result);
}

JNIEXPORT jboolean JNICALL
Java_com_lordatro_quotesmgr_QuotesManager_areQuotesPreparedNative__JLjava_lang_String_2DDILjava_lang_String_2(
		JNIEnv *env, jobject, jlong pointer, jstring instrument, jdouble start, jdouble end, jint count,
		jstring timeframe)
{
	long long amount;
	return preparedStatus(manager(pointer), toString(env, instrument), toString(env, timeframe), start, end, count,
			&amount) == QuotesPrepared;
}

JNIEXPORT jint JNICALL
Java_com_lordatro_quotesmgr_QuotesManager_areQuotesPreparedNative__JLjava_lang_String_2DDILjava_lang_String_2Ljava_lang_Integer_2(
		JNIEnv *env, jobject, jlong pointer, jstring instrument, jdouble start, jdouble end, jint count,
		jstring timeframe, jobject amountOut)
{
	long long amount;
	int status = preparedStatus(manager(pointer), toString(env, instrument), toString(env, timeframe), start, end,
			count, &amount);
	setInteger(env, amountOut, (int)amount);
	return status;
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_QuotesManager_getDataSizeNative(JNIEnv *env, jobject,
		jlong pointer, jstring instrument, jstring timeframe, jint year)
{
	std::string name = toString(env, instrument);
	std::string base = toString(env, timeframe);
	if (year == 0)
		return storedBytes(pairFolder(manager(pointer), name, base));
	std::error_code error;
	uintmax_t size = fs::file_size(yearFile(manager(pointer), name, base, year), error);
	return error ? 0 : (jlong)size;
}

// ---- Task and the natives that every task class declares ------------------------------------

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_Task_releaseReferenceNative(JNIEnv *env, jclass, jlong pointer)
{
	releaseTask(env, task(pointer));
}

#define TASK_NATIVES(Class)                                                                                  \
	JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_##Class##_setTaskNative(JNIEnv *env, jobject self,     \
			jlong pointer)                                                                                   \
	{                                                                                                        \
		task(pointer)->javaTask = env->NewWeakGlobalRef(self);                                               \
	}                                                                                                        \
	JNIEXPORT jobject JNICALL Java_com_lordatro_quotesmgr_##Class##_getCallbackNative(JNIEnv *env, jobject,  \
			jlong pointer)                                                                                   \
	{                                                                                                        \
		return env->NewLocalRef(task(pointer)->callback->callback);                                          \
	}                                                                                                        \
	JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_##Class##_suppressCallbacks(JNIEnv *, jobject,        \
			jlong callbackPointer)                                                                           \
	{                                                                                                        \
		reinterpret_cast<Callback *>(callbackPointer)->suppressed = true;                                    \
	}                                                                                                        \
	JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_##Class##_releaseCallbackNative(JNIEnv *env, jobject, \
			jlong callbackPointer)                                                                           \
	{                                                                                                        \
		releaseCallback(env, reinterpret_cast<Callback *>(callbackPointer));                                 \
	}

#define TASK_PAIR_NATIVES(Class)                                                                             \
	JNIEXPORT jstring JNICALL Java_com_lordatro_quotesmgr_##Class##_getInstrumentNative(JNIEnv *env,         \
			jobject, jlong pointer)                                                                          \
	{                                                                                                        \
		return newString(env, task(pointer)->instrument);                                                    \
	}                                                                                                        \
	JNIEXPORT jstring JNICALL Java_com_lordatro_quotesmgr_##Class##_getTimeframeNative(JNIEnv *env,          \
			jobject, jlong pointer)                                                                          \
	{                                                                                                        \
		return newString(env, task(pointer)->timeframe);                                                     \
	}

#define TASK_RANGE_NATIVES(Class)                                                                            \
	JNIEXPORT jdouble JNICALL Java_com_lordatro_quotesmgr_##Class##_getStartDateNative(JNIEnv *, jobject,     \
			jlong pointer)                                                                                   \
	{                                                                                                        \
		return task(pointer)->start;                                                                         \
	}                                                                                                        \
	JNIEXPORT jdouble JNICALL Java_com_lordatro_quotesmgr_##Class##_getEndDateNative(JNIEnv *, jobject,       \
			jlong pointer)                                                                                   \
	{                                                                                                        \
		return task(pointer)->end;                                                                           \
	}                                                                                                        \
	JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_##Class##_getQuotesCountNative(JNIEnv *, jobject,      \
			jlong pointer)                                                                                   \
	{                                                                                                        \
		return task(pointer)->count;                                                                         \
	}

TASK_NATIVES(UpdateInstrumentsTask)
TASK_NATIVES(UpdateQuotesCatalogTask)
TASK_PAIR_NATIVES(UpdateQuotesCatalogTask)
TASK_NATIVES(PrepareQuotesTask)
TASK_PAIR_NATIVES(PrepareQuotesTask)
TASK_RANGE_NATIVES(PrepareQuotesTask)
TASK_NATIVES(ReceiveBarQuotesTask)
TASK_PAIR_NATIVES(ReceiveBarQuotesTask)
TASK_RANGE_NATIVES(ReceiveBarQuotesTask)
TASK_NATIVES(RemoveQuotesTask)
TASK_PAIR_NATIVES(RemoveQuotesTask)

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_PrepareQuotesTask_getTotalSubtasksNative(JNIEnv *, jobject,
		jlong pointer)
{
	return task(pointer)->totalSubtasks;
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_RemoveQuotesTask_addYearNative(JNIEnv *, jobject, jlong pointer,
		jint year)
{
	task(pointer)->years.push_back(year);
}

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_RemoveQuotesTask_getYearNative(JNIEnv *, jobject, jlong pointer,
		jint index)
{
	std::vector<int> &years = task(pointer)->years;
	return index >= 0 && index < (jint)years.size() ? years[index] : 0;
}

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_RemoveQuotesTask_getYearsCountNative(JNIEnv *, jobject,
		jlong pointer)
{
	return (jint)task(pointer)->years.size();
}

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_RemoveQuotesTask_getTotalSubtasksNative(JNIEnv *, jobject,
		jlong pointer)
{
	return (jint)task(pointer)->years.size();
}

// ---- Instruments and Instrument -------------------------------------------------------------

namespace {

std::vector<InstrumentInfo> *instruments(jlong pointer) { return reinterpret_cast<std::vector<InstrumentInfo> *>(pointer); }
InstrumentInfo *instrument(jlong pointer) { return reinterpret_cast<InstrumentInfo *>(pointer); }

} // namespace

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_Instruments_sizeNative(JNIEnv *, jobject, jlong pointer)
{
	return (jint)instruments(pointer)->size();
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_Instruments_getNative(JNIEnv *env, jobject, jlong pointer,
		jint index)
{
	if (index < 0 || index >= (jint)instruments(pointer)->size())
	{
		throwError(env, "the instrument index is out of range", BadArgument);
		return 0;
	}
	return reinterpret_cast<jlong>(new InstrumentInfo((*instruments(pointer))[index]));
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_Instruments_releaseNative(JNIEnv *, jclass, jlong pointer)
{
	delete instruments(pointer);
}

JNIEXPORT jstring JNICALL Java_com_lordatro_quotesmgr_Instrument_getNameNative(JNIEnv *env, jobject, jlong pointer)
{
	return newString(env, instrument(pointer)->name);
}

JNIEXPORT jstring JNICALL Java_com_lordatro_quotesmgr_Instrument_getContractCurrencyNative(JNIEnv *env, jobject,
		jlong pointer)
{
	return newString(env, instrument(pointer)->currency);
}

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_Instrument_getPrecisionNative(JNIEnv *, jobject, jlong pointer)
{
	return instrument(pointer)->precision;
}

JNIEXPORT jdouble JNICALL Java_com_lordatro_quotesmgr_Instrument_getPointSizeNative(JNIEnv *, jobject, jlong pointer)
{
	return instrument(pointer)->pointSize;
}

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_Instrument_getInstrumentTypeNative(JNIEnv *, jobject, jlong pointer)
{
	return instrument(pointer)->type;
}

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_Instrument_getBaseUnitSizeNative(JNIEnv *, jobject, jlong pointer)
{
	return instrument(pointer)->baseUnitSize;
}

JNIEXPORT jint JNICALL Java_com_lordatro_quotesmgr_Instrument_getContractMultiplierNative(JNIEnv *, jobject,
		jlong pointer)
{
	return instrument(pointer)->multiplier;
}

JNIEXPORT jdouble JNICALL Java_com_lordatro_quotesmgr_Instrument_getOldestQuoteDateNative(JNIEnv *env, jobject,
		jlong pointer, jstring timeframe)
{
	auto found = instrument(pointer)->dates.find(toString(env, timeframe));
	return found == instrument(pointer)->dates.end() ? 0.0 : found->second.first;
}

JNIEXPORT jdouble JNICALL Java_com_lordatro_quotesmgr_Instrument_getLatestQuoteDateNative(JNIEnv *env, jobject,
		jlong pointer, jstring timeframe)
{
	auto found = instrument(pointer)->dates.find(toString(env, timeframe));
	return found == instrument(pointer)->dates.end() ? 0.0 : found->second.second;
}

JNIEXPORT jlong JNICALL Java_com_lordatro_quotesmgr_Instrument_getBaseTimeframesNative(JNIEnv *, jobject,
		jlong pointer)
{
	return reinterpret_cast<jlong>(new std::vector<std::string>(instrument(pointer)->timeframes));
}

JNIEXPORT void JNICALL Java_com_lordatro_quotesmgr_Instrument_releaseNative(JNIEnv *, jclass, jlong pointer)
{
	delete instrument(pointer);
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
