#!/bin/sh
# Stand-in for setup.bat, the Windows installer script of a deployment; it installs nothing.
echo "setup.bat: install $*"
