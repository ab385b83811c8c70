#!/bin/sh
# Starts the app as its host does, under Robolectric: ./start.sh "family=hf key=..." ["STAND-IN name=value ..."] [off]
# The first argument holds the launcher Intent's extras, the second names the stand-in lock put in range,
# "off" switches Bluetooth off. Prints what the screen shows.
cd "$(dirname "$0")"
log=app/target/start.log
mkdir -p app/target
if mvn -B -q install -DskipTests > "$log" 2>&1 && (cd app && mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart="$1" -Dlock="${2:-}" -Dbluetooth="${3:-on}" > target/start.log 2>&1); then
  sed -n '/^=== screen ===/,/^==============/p' "$log"
else
  tail -60 "$log"; exit 1
fi
