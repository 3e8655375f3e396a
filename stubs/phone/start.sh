#!/bin/sh
# Builds the app and runs it on the phone stand-in (stubs/phone/Phone.kt), under Robolectric.
# Usage: sh stubs/phone/start.sh [commands-file]   (without a file, commands come from standard input)
set -eu
cd "$(dirname "$0")/../.."
mvn -B -q test-compile >&2 </dev/null
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Djava.io.tmpdir="$PWD/target" \
  -Dphone.script="${1:-}" -cp "target/test-classes:target/classes:$(cat target/test-jars.txt)" \
  org.junit.runner.JUnitCore com.example.air_purifier.phone.Phone
