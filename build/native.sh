#!/usr/bin/env bash
# Native part of the build, run by Maven in the compile phase: gcc compiles src/main/c (libvivampeg2,
# the JNI side of com.velvino.app.Mpeg2Native) against the JDK's JNI headers and Debian's FFmpeg
# (pkg-config libavcodec libavutil; packages libavcodec-dev libavutil-dev) into
# <target>/native/libvivampeg2.so. libmpv, which Mpeg2NativeLoader loads first, comes from
# Debian's libmpv-dev (libmpv.so in /usr/lib/<multiarch>).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
# The JDK: $JAVA_HOME when it has the JNI headers, else the one javac belongs to.
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
if [ ! -f "$jdk/include/jni.h" ]; then
  echo "native.sh: no jni.h under $jdk/include (set JAVA_HOME to a JDK)" >&2
  exit 1
fi
out=$target/native
mkdir -p "$out"
# shellcheck disable=SC2046
gcc -std=c11 -O2 -fPIC -shared -Wall -Wextra -Werror=implicit-function-declaration \
  -I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags libavcodec libavutil) \
  -o "$out/libvivampeg2.so" "$base"/src/main/c/*.c \
  -Wl,--no-undefined $(pkg-config --libs libavcodec libavutil)
