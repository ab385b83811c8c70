#!/bin/sh
# Copies the sources that compile into target/src: src/main/java and stubs/java, less the files listed in
# not-compiling.txt (the first commit's files that don't compile yet; the list only shrinks).
set -e
rm -rf target/src && mkdir -p target/src
cp -r ../src/main/java/. target/src/
[ -d ../stubs/java ] && cp -r ../stubs/java/. target/src/
grep -v '^#' not-compiling.txt | grep . | while read -r f; do rm -f "target/src/$f"; done
