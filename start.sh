#!/usr/bin/env bash
# Starts a screen (Radio17084 or Radio87211) in Robolectric with the station server stand-in
# running, and saves a PNG of what it shows: bash start.sh Radio17084 [out.png]
set -euo pipefail
cd "$(dirname "$0")"
screen=${1:?usage: start.sh Radio17084|Radio87211 [out.png]}
png=${2:-target/$screen.png}
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
java stubs/StationServer.java & server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/localhost/${STATION_PORT:-8017}) 2>/dev/null && break; sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.mivorio.dev137436.app215996.ScreenLauncher "$screen" "$png"
