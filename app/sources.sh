#!/bin/sh
# Copies the sources into target/src: src/main/java and stubs/java.
set -e
rm -rf target/src && mkdir -p target/src
cp -r ../src/main/java/. target/src/
[ -d ../stubs/java ] && cp -r ../stubs/java/. target/src/
