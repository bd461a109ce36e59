/*
 * Stand-in for the Windows calls of kernel32, hid and setupapi that AlertUSB makes through JNA
 * (see README). build.sh makes libkernel32.so of it, and libhid.so and libsetupapi.so as links to
 * it, so that the three share one state. The folder named by STUB_DEVICES holds the devices:
 * - a drive is a subfolder LETTER-TYPE (E-removable, Q-cdrom, C-fixed); a medium is in while the
 *   subfolder holds anything;
 * - a HID device is a file hid-VVVV-PPPP (vendor and product ID in hex), plugged in while the file
 *   exists; each report written to it is appended to the file as one line of hex.
 * Strings and the device path come as wchar_t, the char[] of GetLogicalDriveStringsW as 2-byte
 * units. Error codes are errno values.
 */
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statvfs.h>
#include <unistd.h>
#include <wchar.h>

#define INVALID_HANDLE ((void *) -1)
#define MAX_HID 16

typedef struct { uint32_t data1; uint16_t data2, data3; uint8_t data4[8]; } GUID;
typedef struct { int fd; unsigned short vid, pid; } HidHandle;
typedef struct { int count; char path[MAX_HID][PATH_MAX]; } DevInfoSet;
typedef struct { uint32_t cbSize; GUID guid; uint32_t flags; uintptr_t reserved; } InterfaceData;
typedef struct { uint32_t cbSize; wchar_t devicePath[1]; } DetailData;
typedef struct { uint32_t size; uint16_t vendorID, productID, versionNumber; } HidAttributes;
typedef struct { uint16_t usage, usagePage, input, output, feature; } HidCaps;

static __thread int lastError;

static int fail(int error) {
	lastError = error;
	return 0;
}

static int invalid(HidHandle *h) {
	return h == NULL || h == INVALID_HANDLE;
}

/* Puts into path the first entry of STUB_DEVICES whose name starts with prefix; 0 if none. */
static int findEntry(const char *prefix, char *path) {
	const char *root = getenv("STUB_DEVICES");
	DIR *dir = root ? opendir(root) : NULL;
	struct dirent *e;
	int found = 0;
	while (dir && !found && (e = readdir(dir)))
		if (strncmp(e->d_name, prefix, strlen(prefix)) == 0)
			found = snprintf(path, PATH_MAX, "%s/%s", root, e->d_name) > 0;
	if (dir)
		closedir(dir);
	return found;
}

/* The type word of a drive's folder (after LETTER-), or NULL when there is no such drive. */
static const char *driveType(int letter, char *path) {
	char prefix[3] = { (char) toupper(letter), '-', 0 };
	return findEntry(prefix, path) ? strrchr(path, '/') + 3 : NULL;
}

uint32_t GetLogicalDriveStringsW(uint32_t length, uint16_t *buffer) {
	char path[PATH_MAX], letters[26];
	uint32_t count = 0, n = 0;
	for (int letter = 'A'; letter <= 'Z'; letter++)
		if (driveType(letter, path))
			letters[count++] = letter;
	if (count == 0)
		return fail(ENOENT);
	if (!buffer || length < 4 * count + 1)
		return 4 * count + 1;
	for (uint32_t i = 0; i < count; i++) {
		buffer[n++] = letters[i];
		buffer[n++] = ':';
		buffer[n++] = '\\';
		buffer[n++] = 0;
	}
	buffer[n] = 0;
	return n;
}

uint32_t GetDriveTypeW(const wchar_t *root) {
	static const char *types[] = { "", "", "removable", "fixed", "remote", "cdrom", "ramdisk" };
	char path[PATH_MAX];
	const char *type = driveType(root[0], path);
	if (!type)
		return 1; /* DRIVE_NO_ROOT_DIR */
	for (uint32_t i = 2; i < sizeof types / sizeof *types; i++)
		if (strcmp(type, types[i]) == 0)
			return i;
	return 0; /* DRIVE_UNKNOWN */
}

int GetDiskFreeSpaceExW(const wchar_t *root, uint64_t *available, uint64_t *total, uint64_t *free) {
	char path[PATH_MAX];
	struct statvfs fs;
	struct dirent *e;
	int media = 0;
	if (!driveType(root[0], path))
		return fail(ENOENT);
	DIR *dir = opendir(path);
	while (dir && !media && (e = readdir(dir)))
		media = strcmp(e->d_name, ".") != 0 && strcmp(e->d_name, "..") != 0;
	if (dir)
		closedir(dir);
	if (!media)
		return fail(ENOMEDIUM);
	if (statvfs(path, &fs) != 0)
		return fail(errno);
	if (available)
		*available = (uint64_t) fs.f_bavail * fs.f_frsize;
	if (total)
		*total = (uint64_t) fs.f_blocks * fs.f_frsize;
	if (free)
		*free = (uint64_t) fs.f_bfree * fs.f_frsize;
	return 1;
}

uint32_t GetLastError(void) {
	return lastError;
}

/* Only FORMAT_MESSAGE_ALLOCATE_BUFFER is served: the message goes into a buffer for LocalFree. */
uint32_t FormatMessageW(uint32_t flags, void *source, uint32_t id, uint32_t language, wchar_t **buffer,
		uint32_t size, void *arguments) {
	const char *message = strerror(id);
	size_t n = strlen(message);
	if (!(flags & 0x100) || !(*buffer = calloc(n + 1, sizeof(wchar_t))))
		return fail(EINVAL);
	for (size_t i = 0; i < n; i++)
		(*buffer)[i] = (unsigned char) message[i];
	return n;
}

void *LocalFree(void *memory) {
	free(memory);
	return NULL;
}

/* Opens a HID device by the path that SetupDiGetDeviceInterfaceDetailW gave. */
void *CreateFileW(const wchar_t *name, uint32_t access, uint32_t share, void *security, uint32_t creation,
		uint32_t flags, void *template) {
	char path[PATH_MAX];
	int fd = wcstombs(path, name, sizeof path) == (size_t) -1 ? -1 : open(path, O_WRONLY | O_APPEND);
	if (fd < 0) {
		fail(errno);
		return INVALID_HANDLE;
	}
	HidHandle *h = calloc(1, sizeof *h);
	h->fd = fd;
	sscanf(strrchr(path, '/') + 1, "hid-%hx-%hx", &h->vid, &h->pid);
	return h;
}

int WriteFile(HidHandle *h, const uint8_t *data, uint32_t n, uint32_t *written, void *overlapped) {
	if (invalid(h))
		return fail(EBADF);
	char *line = malloc(3 * n + 2), *p = line;
	for (uint32_t i = 0; i < n; i++)
		p += sprintf(p, i ? " %02x" : "%02x", data[i]);
	*p++ = '\n';
	ssize_t done = write(h->fd, line, p - line);
	free(line);
	if (done < 0)
		return fail(errno);
	if (written)
		*written = n;
	lastError = 0;
	return 1;
}

int CloseHandle(HidHandle *h) {
	if (invalid(h))
		return fail(EBADF);
	close(h->fd);
	free(h);
	return 1;
}

void HidD_GetHidGuid(GUID *guid) {
	GUID hid = { 0x4D1E55B2, 0xF16F, 0x11CF, { 0x88, 0xCB, 0x00, 0x11, 0x11, 0x00, 0x00, 0x30 } };
	*guid = hid;
}

int HidD_GetAttributes(HidHandle *h, HidAttributes *attributes) {
	if (invalid(h))
		return fail(EBADF);
	attributes->vendorID = h->vid;
	attributes->productID = h->pid;
	return 1;
}

int HidD_GetPreparsedData(HidHandle *h, HidCaps **data) {
	if (invalid(h))
		return fail(EBADF);
	*data = calloc(1, sizeof **data);
	(*data)->input = (*data)->output = 65;
	return 1;
}

int HidP_GetCaps(HidCaps *data, HidCaps *caps) {
	*caps = *data;
	return 0x00110000; /* HIDP_STATUS_SUCCESS */
}

int HidD_FreePreparsedData(HidCaps *data) {
	free(data);
	return 1;
}

/* Lists the HID devices that are plugged in now. */
DevInfoSet *SetupDiGetClassDevsW(GUID *guid, const wchar_t *enumerator, void *parent, uint32_t flags) {
	const char *root = getenv("STUB_DEVICES");
	DevInfoSet *set = calloc(1, sizeof *set);
	DIR *dir = root ? opendir(root) : NULL;
	struct dirent *e;
	while (dir && set->count < MAX_HID && (e = readdir(dir)))
		if (strncmp(e->d_name, "hid-", 4) == 0)
			snprintf(set->path[set->count++], PATH_MAX, "%s/%s", root, e->d_name);
	if (dir)
		closedir(dir);
	return set;
}

/* As in Windows, each cbSize must be the size of its structure in this process (32 and 8 in 64 bits). */
int SetupDiEnumDeviceInterfaces(DevInfoSet *set, void *info, GUID *guid, uint32_t index, InterfaceData *data) {
	if (data->cbSize != sizeof *data)
		return fail(EINVAL);
	if (index >= (uint32_t) set->count)
		return fail(ENODEV);
	data->guid = *guid;
	data->flags = 1; /* SPINT_ACTIVE */
	data->reserved = index;
	return 1;
}

/* The detail is cbSize followed by the device path in wchar_t; sizes are in bytes. */
int SetupDiGetDeviceInterfaceDetailW(DevInfoSet *set, InterfaceData *data, DetailData *detail, uint32_t size,
		uint32_t *required, void *info) {
	if (data->cbSize != sizeof *data || (detail && detail->cbSize != sizeof *detail))
		return fail(EINVAL);
	const char *path = set->path[data->reserved];
	uint32_t need = offsetof(DetailData, devicePath) + sizeof(wchar_t) * (strlen(path) + 1);
	if (required)
		*required = need;
	if (!detail || size < need)
		return fail(ENOSPC);
	mbstowcs(detail->devicePath, path, strlen(path) + 1);
	return 1;
}

int SetupDiDestroyDeviceInfoList(DevInfoSet *set) {
	free(set);
	return 1;
}
