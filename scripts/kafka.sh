#!/usr/bin/env bash
# Starts one real Kafka broker (org.apache.kafka:kafka_2.13:3.9.1, KRaft, broker and controller in
# one node) on 127.0.0.1:${KAFKA_PORT:-9092}, with its classpath fetched by Maven from kafka/pom.xml.
# Does nothing when something already listens on that port.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${KAFKA_PORT:-9092}
DIR=${KAFKA_DIR:-/tmp/galrolin-kafka-$PORT}
if (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    echo "kafka: already listening on 127.0.0.1:$PORT"
    exit 0
fi
mvn -q -f kafka/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(cat kafka/target/classpath.txt)
mkdir -p "$DIR"
cat > "$DIR/server.properties" <<CONF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$((PORT + 1))
listeners=PLAINTEXT://127.0.0.1:$PORT,CONTROLLER://127.0.0.1:$((PORT + 1))
advertised.listeners=PLAINTEXT://127.0.0.1:$PORT
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$DIR/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
CONF
if [ ! -f "$DIR/data/meta.properties" ]; then
    java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid 2>/dev/null)" \
        -c "$DIR/server.properties" > "$DIR/format.log" 2>&1
fi
nohup java -Xmx512m -cp "$CP" kafka.Kafka "$DIR/server.properties" > "$DIR/kafka.log" 2>&1 &
for _ in $(seq 1 60); do
    if (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
        echo "kafka: started on 127.0.0.1:$PORT (log $DIR/kafka.log)"
        exit 0
    fi
    sleep 1
done
echo "kafka: did not start, see $DIR/kafka.log" >&2
exit 1
