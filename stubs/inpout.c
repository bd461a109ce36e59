/*
 * Stand-in for the InpOut32/InpOutx64 port driver that Beep uses (see README). It emulates the PC
 * speaker port 0x61 and channel 2 of the timer (0x43, 0x42) and appends "on HZ" or "off" to the
 * file speaker in STUB_DEVICES each time the speaker changes. build.sh makes libInpOutx64.so of
 * it, and libInpOut32.so as a link to it.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static short port61;	/* bit 0: timer 2 gate, bit 1: speaker data */
static int divisor;	/* the count of channel 2, 0 until one is loaded */
static int low, msbNext;
static char sound[16] = "off";

static void report(void) {
	char now[16] = "off", path[4096];
	const char *root = getenv("STUB_DEVICES");
	FILE *f;
	if ((port61 & 3) == 3 && divisor > 0)
		snprintf(now, sizeof now, "on %d", 1193180 / divisor);
	if (strcmp(now, sound) == 0)
		return;
	strcpy(sound, now);
	snprintf(path, sizeof path, "%s/speaker", root ? root : ".");
	if ((f = fopen(path, "a"))) {
		fprintf(f, "%s\n", sound);
		fclose(f);
	}
}

void Out32(short port, short data) {
	if (port == 0x61) {
		port61 = data;
	} else if (port == 0x43 && (data & 0xC0) == 0x80) {
		msbNext = 0;	/* channel 2 is programmed: the low byte of the count comes first */
	} else if (port == 0x42) {
		if (msbNext)
			divisor = low | (data & 0xFF) << 8;
		else
			low = data & 0xFF;
		msbNext = !msbNext;
	}
	report();
}

short Inp32(short port) {
	return port == 0x61 ? port61 : 0xFF;
}

int IsInpOutDriverOpen(void) {
	return 1;
}

int IsXP64Bit(void) {
	return sizeof(void *) == 8;
}
