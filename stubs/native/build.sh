#!/bin/bash
# Builds the stand-in for the native document engine: <out>/libDashboardViewer.so from
# DashboardViewer.c with gcc and the JDK's jni.h (x86 and Arm alike).
# Usage: bash stubs/native/build.sh <output folder>
set -e
out="${1:?usage: build.sh <output folder>}"
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libDashboardViewer.so" "$(dirname "$0")/DashboardViewer.c" -lpthread
