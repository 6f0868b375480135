package com.welnetra.app

/**
 * 云端表还没有 user_id 列。
 */
class CloudNeedsV2Exception : RuntimeException("cloud table has no user_id column yet")
