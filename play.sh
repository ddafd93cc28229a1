#!/usr/bin/env bash
# Builds the game, starts the high-score stand-in (stubs/HighscoreServer.java) on port 8765 and
# the game in MicroEmulator's window on the phone stand-in (stubs/phone), record stores in files.
# Java options for the emulator go in JAVA_OPTS, e.g. JAVA_OPTS=-Duser.language= for no locale.
set -eu
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
java stubs/HighscoreServer.java 8765 &
server=$!
trap 'kill $server' EXIT
java ${JAVA_OPTS:-} -cp "target/test-classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --device phone/device.xml --rms file --quit \
    --propertiesjad stubs/game.jad --appclasspath target/game.jar Game
