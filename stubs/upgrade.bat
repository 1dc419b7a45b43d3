#!/bin/sh
# Stand-in for upgrade.bat, the deployment's upgrade script; it upgrades nothing.
# Called as "upgrade.bat > FILE", where Windows would redirect; here ">" and FILE arrive as arguments.
[ "$1" = ">" ] && mkdir -p "$(dirname "$2")" && exec > "$2"
echo "upgrade ran at $(date)"
