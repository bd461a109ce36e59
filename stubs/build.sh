#!/bin/sh
# Builds the stand-in libraries of stubs/ (see README) into the folder given, target/stubs by default.
set -e
here=$(dirname "$0")
out=${1:-$here/../target/stubs}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libkernel32.so" "$here/win32.c"
ln -sf libkernel32.so "$out/libhid.so"
ln -sf libkernel32.so "$out/libsetupapi.so"
gcc -shared -fPIC -O2 -Wall -o "$out/libInpOutx64.so" "$here/inpout.c"
ln -sf libInpOutx64.so "$out/libInpOut32.so"
