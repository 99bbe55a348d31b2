#!/usr/bin/env bash
# The start (see README): builds the app, then runs PhoneSession of stubs/Phone.kt under Robolectric,
# which reads commands from standard input. NFC=off or NFC=none starts a phone with NFC switched off
# or without NFC hardware.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dnfc="${NFC:-on}" \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" stubs.PhoneSession
