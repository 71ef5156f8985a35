#!/usr/bin/env bash
# The build-and-test command: starts MariaDB and the Kafka broker on 127.0.0.1, builds the example
# application, then builds the agent jar and runs the unit tests and, with the jar attached, the
# integration tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh
bash scripts/kafka.sh
mvn -B -q -f example/pom.xml package
mvn -B verify
