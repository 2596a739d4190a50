package com.sellatro.app.store

/**
 * 相册媒体分类。
 */
enum class MediaKind { IMAGE, VIDEO, OTHER }
