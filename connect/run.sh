#!/usr/bin/env bash
# Runs the transform in Apache Kafka Connect: builds the plugin jar, starts a single-node KRaft
# broker on localhost and a standalone Connect worker with the two example pipelines in connect/.
# Everything it makes goes under target/run, made fresh each run. Ctrl-C stops Connect and the broker.
set -euo pipefail
cd "$(dirname "$0")/.."
run=target/run

mvn -B -q package -DskipTests
rm -rf "$run" && mkdir -p "$run/plugins"
cp target/datetimeoffset-to-local-*.jar "$run/plugins/"
cp connect/maps.jsonl connect/structs.jsonl "$run/"
mvn -B -q -f connect/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$run/classpath"
cp="$(cat "$run/classpath")"

java -cp "$cp" kafka.tools.StorageTool format -c connect/server.properties \
    -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" > "$run/format.log"
java -cp "$cp" kafka.Kafka connect/server.properties > "$run/broker.log" 2>&1 &
broker=$!
trap 'kill $broker; wait $broker' EXIT
until grep -q 'Kafka Server started' "$run/broker.log"; do kill -0 $broker; sleep 1; done

echo "Outputs: $run/maps.out and $run/structs.out; append lines to $run/maps.jsonl or $run/structs.jsonl."
java -cp "$cp" org.apache.kafka.connect.cli.ConnectStandalone connect/worker.properties \
    connect/maps-source.properties connect/maps-sink.properties \
    connect/structs-source.properties connect/structs-sink.properties 2>&1 | tee "$run/connect.log"
