package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * Base of the library's frame consumers; CameraStreamer uses none of its members.
 */
public class BaseFilter {
}
