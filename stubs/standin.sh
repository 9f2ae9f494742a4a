#!/bin/sh
# Example script for script mode: runs the stand-in application.
java -jar target/digitoll-1.0-standin.jar -interval 10 7070 7071 hang
