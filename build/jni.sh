#!/usr/bin/env bash
# Builds the Vidyo native stand-ins (stubs/jni) for this machine into <target>/jni, under the names
# Application loads (libVidyoClientApp.so, libndkVidyoSample.so); surefire points
# java.library.path there.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out="$target/jni"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libVidyoClientApp.so" -Wl,-soname,libVidyoClientApp.so \
  "$base/stubs/jni/vidyo_client.c"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/libndkVidyoSample.so" "$base/stubs/jni/vidyo_jni.c" -L"$out" -lVidyoClientApp -Wl,-rpath,'$ORIGIN'
