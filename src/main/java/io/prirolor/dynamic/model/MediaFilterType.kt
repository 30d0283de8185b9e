/*
 * Type choices for a filter, where ALL accepts both images and videos.
 */
package io.prirolor.dynamic.model

enum class MediaFilterType { IMAGES, VIDEOS, ALL }
