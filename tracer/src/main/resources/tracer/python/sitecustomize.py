# The tracer's Python sampler. Python loads it at start through PYTHONPATH (see PythonLaunchAdapter);
# without WTFCODE_SAMPLER_ADDR and WTFCODE_SAMPLER_TOKEN it does nothing. A daemon thread connects to
# the sidecar's LaunchServer, says hello once, then sends one window of sampled stacks a second.
import os


def _wtfcode_sampler():
    address = os.environ.get("WTFCODE_SAMPLER_ADDR")
    token = os.environ.get("WTFCODE_SAMPLER_TOKEN")
    if not address or not token:
        return
    import json
    import platform
    import socket
    import sys
    import threading
    import time

    try:
        interval = max(1, int(os.environ.get("WTFCODE_SAMPLER_INTERVAL_MS", "10"))) / 1000.0
    except ValueError:
        interval = 0.01

    def send(out, message):
        out.write(json.dumps(message) + "\n")
        out.flush()

    def stack(frame):
        frames = []
        while frame is not None and len(frames) < 256:
            code = frame.f_code
            frames.append({"function": code.co_name, "owner": frame.f_globals.get("__name__"),
                           "file": code.co_filename, "line": frame.f_lineno})
            frame = frame.f_back
        return frames

    def run():
        try:
            host, port = address.rsplit(":", 1)
            out = socket.create_connection((host, int(port)), timeout=5).makefile("w", encoding="utf-8")
            send(out, {"token": token, "pid": os.getpid(), "runtime": "python",
                       "version": platform.python_version(), "argv": " ".join(sys.argv)})
        except (OSError, ValueError):
            return  # nobody to report to: the program runs on untouched
        me = threading.get_ident()
        while True:
            counts, samples, end = {}, 0, time.monotonic() + 1
            while time.monotonic() < end:
                names = {thread.ident: thread.name for thread in threading.enumerate()}
                for ident, frame in sys._current_frames().items():
                    if ident == me:
                        continue
                    key = (names.get(ident, str(ident)), json.dumps(stack(frame)))
                    counts[key] = counts.get(key, 0) + 1
                    samples += 1
                time.sleep(interval)
            stacks = [{"thread": thread, "frames": json.loads(frames), "count": count}
                      for (thread, frames), count in counts.items()]
            try:
                send(out, {"samples": samples, "idle": 0, "dropped": 0, "stacks": stacks})
            except OSError:
                return

    threading.Thread(target=run, name="wtfcode-sampler", daemon=True).start()


_wtfcode_sampler()
