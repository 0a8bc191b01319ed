#!/usr/bin/env bash
# Starts the stand-in weather server (stubs/server/WeatherServer.java) on 127.0.0.1:80, runs the
# given command, then stops the server. The server's request log goes to target/weather-server.log.
set -u
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/server/WeatherServer.java stubs/server/cities.txt > target/weather-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 1 100); do
  grep -q listening target/weather-server.log 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat target/weather-server.log; exit 1; }
  sleep 0.2
done
"$@"
