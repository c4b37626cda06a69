#!/bin/bash
# Starts the backend stand-in (stubs/) and then the MIDlet in MicroEmulator's window.
# Extra arguments go to MicroEmulator, e.g. ./run.sh --rms memory; BACKEND_OPTS go to the stand-in.
# The stand-in keeps the app ids it issued in target/backend-apps.txt, as the record store keeps them.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${BACKEND_PORT:-8099}"
mvn -B -q -ntp -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -Dbackend.apps=target/backend-apps.txt ${BACKEND_OPTS:-} -cp "$CP" backend.BackendServer "$PORT" stubs/data &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
sleep 1
java -Dmicroedition.locale=en-GB -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main \
  --propertiesjad auction.jad --appclassloader system "$@" de.ixmevo.EbayMain
