#!/usr/bin/env bash
# Builds the native stand-ins (stubs/native/NAME.c) into target/native/libNAME.so for this
# machine's own architecture; the tests find them on java.library.path. Argument: the JDK home
# (the build passes ${java.home}); without it, or without jni.h there, the JDK of javac is used.
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${1:-}
if [ ! -f "$jdk/include/jni.h" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p target/native
for source in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "target/native/lib$(basename "$source" .c).so" "$source"
done
