/*
 * Streams animation frames into a GIF through two asynchronous stages whose work subclasses
 * supply: quantize turns a frame into indexed colour data, and encode turns that data into bytes.
 * writeFrameData merges frames shorter than the minimum delay, diffs each frame against the
 * previous one and holds one frame back, so the held frame is submitted for quantizing only when
 * the next frame sets its duration and disposal method. Quantize results go through
 * handleQuantizeOutput into writeOrOptimizeGifImage, which can diff again on quantized pixels and
 * holds a second frame back before submitting encode inputs; transferToSink copies encode results
 * to the sink. The first failure in either stage is kept and rethrown, wrapped in an IOException,
 * by the next writeFrameData call or by close, which flushes both held frames, writes the trailer
 * and closes the sink.
 */
package com.belvotra.gifkt

import com.belvotra.gifkt.internal.AsyncExecutor
import com.belvotra.gifkt.internal.BaseGifEncoder
import com.belvotra.gifkt.internal.applyBackground
import com.belvotra.gifkt.internal.boundsOf
import com.belvotra.gifkt.internal.checkDelay
import com.belvotra.gifkt.internal.checkFrameSize
import com.belvotra.gifkt.internal.copyTransparency
import com.belvotra.gifkt.internal.crop
import com.belvotra.gifkt.internal.fillTransparency
import com.belvotra.gifkt.internal.optimizeFrame
import com.belvotra.gifkt.internal.resize
import com.belvotra.gifkt.internal.toCentiseconds
import com.belvotra.gifkt.internal.toImage
import com.belvotra.gifkt.internal.toRectangle
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * All per-animation state lives in gifEncoder, and the lateinit fields must be set before any
 * frame is written or close is called; otherwise reading them throws
 * UninitializedPropertyAccessException.
 */
public abstract class AsyncGifEncoder : SuspendClosable {
    private lateinit var sink: Sink
    private lateinit var gifEncoder: BaseGifEncoder
    protected var closed: Boolean = false
        private set
    protected var frameCount: Int = 0
        private set
    /**
     * Only the first failure is kept: every writer uses compareAndSet(null, ...), so later errors
     * from either stage are dropped.
     */
    private val error = AtomicReference<Throwable?>()

    private lateinit var quantizeExecutor: AsyncExecutor<QuantizeInput>
    private lateinit var encodeExecutor: AsyncExecutor<EncodeInput>
    /**
     * Carries Duration.ZERO for each frame merged into a neighbour, and an encoded frame's
     * duration once its bytes have reached the sink.
     */
    private lateinit var frameChannel: Channel<Duration>
    private lateinit var job: Job

    /**
     * Hook for blocking sink and encoder calls; the default runs the action directly in the
     * calling coroutine, and subclasses may override it to run that work elsewhere.
     */
    protected open suspend fun runSuspended(action: () -> Unit) {
        action()
    }

    protected abstract suspend fun quantize(input: QuantizeInput): QuantizeOutput
    protected abstract suspend fun encode(input: EncodeInput): EncodeOutput

    /**
     * A failed quantize result is recorded, and an exception thrown while writing is recorded too
     * instead of propagating, so the failure only surfaces on the next writeFrameData or on close.
     */
    private suspend fun handleQuantizeOutput(result: Result<QuantizeOutput>) {
        result.exceptionOrNull()?.let { error.compareAndSet(null, it) }
        result.onSuccess {
            try {
                writeOrOptimizeGifImage(
                    it.quantizedImageData,
                    it.originalImage,
                    it.durationCentiseconds,
                    it.disposalMethod,
                    it.optimizedPreviousFrame,
                )
            } catch (t: Throwable) {
                error.compareAndSet(null, t)
            }
        }
    }

    /**
     * Errors from the encode stage or from the copy are recorded, not thrown.
     */
    private suspend fun transferToSink(result: Result<EncodeOutput>) {
        result.exceptionOrNull()?.let { error.compareAndSet(null, it) }
        result.onSuccess {
            try {
                runSuspended {
                    it.source.transferTo(sink)
                }
                // The duration is sent only after the transfer returns, so a reported duration
                // means the frame's bytes went to the sink.
                frameChannel.send(it.duration)
            } catch (t: Throwable) {
                error.compareAndSet(null, t)
            }
        }
    }

    private fun wrapWriteError(throwable: Throwable): IOException {
        return IOException("Error while writing GIF frame", throwable)
    }

    /**
     * Without optimizeQuantized, the frame is submitted for encoding at once. With it, the frame
     * may be diffed against the previous quantized frame and is held back as
     * pendingQuantizedFrame, while the frame held before it is submitted with the disposal method
     * chosen now.
     */
    private suspend fun writeOrOptimizeGifImage(
        frameData: QuantizedImageData,
        originalImage: Image,
        durationCentiseconds: Int,
        disposalMethod: DisposalMethod,
        optimized: Boolean,
    ) {
        val encoder = gifEncoder

        if (!encoder.optimizeQuantized) {
            val dirtyRect = encoder.dirtyRect
            val encodedFrame = if (dirtyRect != null) {
                // The previous frame stayed on screen, so this frame is cropped to the stored
                // rectangle intersected with its own bounds; the rectangle is cleared so it is
                // used only once.
                val (left, top, right, bottom) = dirtyRect.intersect(boundsOf(frameData))
                encoder.dirtyRect = null
                frameData.crop(left, top, right, bottom)
            } else if (encoder.isTransparencyEnabled && encoder.skippedFrameCount > 0) {
                // The first submitted frame skips filling because skippedFrameCount is still zero.
                frameData.fillTransparency()
            } else {
                frameData
            }

            submitEncodeInput(encodedFrame, durationCentiseconds, disposalMethod)

            // Counts every frame submitted for encoding; the fill condition above and close's
            // frame total both read it.
            encoder.skippedFrameCount++

            if (disposalMethod == DisposalMethod.DO_NOT_DISPOSE) {
                // Only a DO_NOT_DISPOSE frame stays visible under the next one, so only then is
                // its rectangle kept for cropping the next frame.
                encoder.dirtyRect = encodedFrame.toRectangle()
            }
            return
        }

        val baseFrame = frameData.toImage()
        val currentFrame = when {
            encoder.canOptimize -> {
                // The quantized diff is tried only when the earlier stage also sent a diff for
                // this frame.
                val optimizedFrame = if (optimized) {
                    encoder.previousQuantizedFrame.optimizeFrame(
                        baseFrame,
                        encoder.quantizedThreshold,
                        encoder.quantizeFactor,
                        true,
                    )
                } else {
                    null
                }
                if (optimizedFrame != null) {
                    if (optimizedFrame.isFullyTransparent) {
                        // A diff with no visible pixels adds nothing, so its time is added to the
                        // held frame and zero is reported for it.
                        encoder.pendingDurationCentiseconds += durationCentiseconds
                        // Nothing is written for this frame, so report a zero duration
                        frameChannel.send(Duration.ZERO)
                        return
                    }
                    // This diff draws over the held frame, so the held frame must stay on screen
                    // and is flushed below with DO_NOT_DISPOSE.
                    encoder.quantizedDisposalMethod = DisposalMethod.DO_NOT_DISPOSE
                    optimizedFrame
                } else {
                    // With no diff the whole frame is drawn, so the held frame is cleared to
                    // background before it.
                    encoder.quantizedDisposalMethod = DisposalMethod.RESTORE_TO_BACKGROUND_COLOR
                    baseFrame
                }
            }

            else -> baseFrame
        }

        // The held frame is submitted only now, after this frame has fixed its disposal method;
        // its duration includes any time added from frames dropped as empty.
        val previousImage = encoder.pendingQuantizedFrame
        if (previousImage != null) {
            val previousDurationCentiseconds = encoder.pendingDurationCentiseconds
            val previousDisposalMethod = encoder.quantizedDisposalMethod
            val dirtyRect = encoder.dirtyRect
            val encodedFrame = if (dirtyRect != null) {
                val (left, top, right, bottom) = dirtyRect.intersect(boundsOf(previousImage))
                encoder.dirtyRect = null
                previousImage.crop(left, top, right, bottom)
            } else if (encoder.isTransparencyEnabled && encoder.skippedFrameCount > 0) {
                previousImage.fillTransparency()
            } else {
                previousImage
            }

            submitEncodeInput(encodedFrame, previousDurationCentiseconds, previousDisposalMethod)

            encoder.skippedFrameCount++

            if (previousDisposalMethod == DisposalMethod.DO_NOT_DISPOSE) {
                encoder.dirtyRect = encodedFrame.toRectangle()
            }
            // Reset here so the new held frame's total starts from this frame's duration, which is
            // added at the end.
            encoder.pendingDurationCentiseconds = 0
        }

        // The next quantized diff compares against this frame's full quantized pixels, with
        // transparency copied from originalImage, not against the diff.
        encoder.previousQuantizedFrame = baseFrame.copyTransparency(originalImage)

        // Clear the color indices of pixels that the optimized frame left fully transparent
        val colorIndices = frameData.imageColorIndices
        val pixels = currentFrame.argb
        val size = colorIndices.size
        // Requires currentFrame.argb to have at least as many entries as imageColorIndices.
        // Example: pixels [0, 0xFF112233] with indices [5, 7] give [0, 7].
        val maskedIndices = ByteArray(size)
        for (i in 0 until size) {
            maskedIndices[i] = if (pixels[i] == 0) 0 else colorIndices[i]
        }
        encoder.pendingQuantizedFrame = frameData.copy(imageColorIndices = maskedIndices)
        encoder.pendingDurationCentiseconds += durationCentiseconds
    }

    public suspend fun writeFrame(frame: ImageFrame) {
        writeFrameData(frame.argb, frame.width, frame.height, frame.duration)
    }

    /**
     * Decides whether a frame is merged into the held frame's time, replaces the held frame, or
     * pushes the held frame into the quantize stage. A recorded background error is thrown first,
     * so no frame is accepted after a failure.
     */
    public suspend fun writeFrameData(frameData: IntArray, width: Int, height: Int, duration: Duration) {
        val error = error.get()
        if (error != null) throw wrapWriteError(error)

        val encoder = gifEncoder

        checkFrameSize(frameData, width, height)
        checkDelay(duration)

        val newAccumulatedDuration = encoder.accumulatedDuration + duration
        // While the running total stays within minDelay, the new frame is discarded and only its
        // time counts. Example: minDelay 20 ms, accumulated 5 ms and a 10 ms frame make 15 ms,
        // which is not above 20, so the frame is dropped.
        if (encoder.isDelaying && newAccumulatedDuration <= encoder.minDelay) {
            encoder.accumulatedDuration = newAccumulatedDuration
            frameChannel.send(Duration.ZERO)
            return
        }

        val gifWidth = encoder.width ?: width
        val gifHeight = encoder.height ?: height
        // The caller's array is copied, so it may be reused after this call; the image is scaled
        // to the GIF's fixed size, or kept at its own size while none is set.
        val image = Image(frameData.copyOf(), width, height)
            .resize(gifWidth, gifHeight)
            .applyBackground(encoder.backgroundColor)

        val optimizedImage: Image
        val optimized = when {
            !encoder.isDelaying -> {
                optimizedImage = image
                false
            }

            else -> {
                val diffImage = if (encoder.usesPreviousFrame) {
                    encoder.previousFrame.optimizeFrame(image, encoder.threshold, encoder.quantizeFactor, false)
                } else {
                    null
                }
                when {
                    // Without a diff the whole image is used, and the held frame is cleared to
                    // background before it; an image whose alpha is zero everywhere shows nothing
                    // and is merged like a delayed frame.
                    diffImage == null -> if (image.argb.any { RGB(it).alpha != 0 }) {
                        encoder.disposalMethod = DisposalMethod.RESTORE_TO_BACKGROUND_COLOR
                        optimizedImage = image
                    } else {
                        encoder.accumulatedDuration += duration
                        frameChannel.send(Duration.ZERO)
                        return
                    }

                    // A diff with visible pixels needs the held frame kept on screen underneath,
                    // hence DO_NOT_DISPOSE for the held frame.
                    !diffImage.isFullyTransparent -> {
                        encoder.disposalMethod = DisposalMethod.DO_NOT_DISPOSE
                        optimizedImage = diffImage
                    }

                    else -> {
                        // A diff with no visible pixels means the frame matches the previous one
                        // within threshold, so only its time is kept.
                        encoder.accumulatedDuration += duration
                        frameChannel.send(Duration.ZERO)
                        return
                    }
                }
                // The flag travels with this frame to the quantize stage, where it allows a second
                // diff on quantized pixels.
                diffImage != null
            }
        }

        val previousImage = encoder.pendingFrame
        // The held frame is written with all of its time once that time reaches minDelay.
        // disposalMethod was just set by the incoming frame and says how the held frame is treated
        // before that frame is drawn; previousFrame is still the held frame's full image until the
        // end of this call.
        if (previousImage != null && encoder.accumulatedDuration >= encoder.minDelay) {
            val durationCentiseconds = encoder.accumulatedDuration.toCentiseconds()
            val previousFrame = encoder.previousFrame
            val disposalMethod = encoder.disposalMethod
            val loopCount = encoder.loopCount
            val frameWidth = previousImage.width
            val frameHeight = previousImage.height
            if (!encoder.initialized) {
                encoder.width = frameWidth
                encoder.height = frameHeight
                // The first frame written fixes the GIF's width and height from the held image and
                // starts output with the loop count.
                runSuspended { encoder.initialize(frameWidth, frameHeight, loopCount) }
                encoder.initialized = true
            }
            submitQuantizeInput(
                previousImage,
                previousFrame,
                durationCentiseconds,
                disposalMethod,
                encoder.optimizedFlag,
            )
            // Only the written centiseconds are removed, so time lost to rounding carries over; if
            // 47 ms became 4 centiseconds, 7 ms would remain.
            encoder.accumulatedDuration -= (durationCentiseconds * 10).milliseconds
            encoder.pendingFrame = null
        }

        val remainingImage = encoder.pendingFrame
        if (remainingImage == null) {
            encoder.accumulatedDuration += duration
        } else {
            val previousFrame = encoder.previousFrame
            // The held frame has not reached minDelay, so it is written stretched to minDelay and
            // the extra time is taken from the new frame. Example: minDelay 20 ms, held 10 ms, new
            // frame 30 ms make 40 ms; the held frame is written as 20 ms and the new frame keeps
            // 20 ms.
            val durationCentiseconds = encoder.minDelayCentiseconds
            val disposalMethod = encoder.disposalMethod
            val loopCount = encoder.loopCount
            val frameWidth = remainingImage.width
            val frameHeight = remainingImage.height
            if (!encoder.initialized) {
                encoder.width = frameWidth
                encoder.height = frameHeight
                runSuspended { encoder.initialize(frameWidth, frameHeight, loopCount) }
                encoder.initialized = true
            }
            submitQuantizeInput(
                remainingImage,
                previousFrame,
                durationCentiseconds,
                disposalMethod,
                encoder.optimizedFlag,
            )
            encoder.accumulatedDuration = newAccumulatedDuration - encoder.minDelay
        }

        // The full image becomes the reference for the next diff, while the possibly diffed image
        // is what gets quantized when this frame is flushed.
        encoder.previousFrame = image
        encoder.pendingFrame = optimizedImage
        encoder.optimizedFlag = optimized
    }

    protected open suspend fun delayFrame(durationCentiseconds: Int, duration: Duration) {}

    private suspend fun submitQuantizeInput(
        optimizedImage: Image,
        originalImage: Image,
        durationCentiseconds: Int,
        disposalMethod: DisposalMethod,
        optimizedPreviousFrame: Boolean,
    ) {
        quantizeExecutor.submit(
            QuantizeInput(
                optimizedImage,
                originalImage,
                durationCentiseconds,
                disposalMethod,
                optimizedPreviousFrame,
            )
        )
    }

    private suspend fun submitEncodeInput(
        frameData: QuantizedImageData,
        durationCentiseconds: Int,
        disposalMethod: DisposalMethod,
    ) {
        encodeExecutor.submit(
            EncodeInput(
                frameData,
                durationCentiseconds,
                disposalMethod,
            )
        )
    }

    override suspend fun close() {
        try {
            // The quantize stage is closed before the remaining frames are flushed in this
            // coroutine.
            quantizeExecutor.close()

            val encoder = gifEncoder
            // The closing flag lets the flush, trailer and sink close run once; a repeated close
            // only closes the channel and joins the job.
            if (!encoder.closing) {
                encoder.closing = true
                var closeException: Throwable? = null
                try {
                    val pendingFrame = encoder.pendingFrame
                    // The held frame is written if nothing has been submitted yet, so the output
                    // always has at least one frame, or if it still has time left.
                    if (pendingFrame != null
                        && (encoder.skippedFrameCount == 0 || encoder.accumulatedDuration > Duration.ZERO)
                    ) {
                        // Counts frames already submitted, this one and any held quantized frame.
                        // Example: with nothing submitted and no held quantized frame the total is
                        // 1, giving loop count -1 and zero delay; otherwise the delay is at least
                        // minDelay.
                        var totalFrames = encoder.skippedFrameCount + 1
                        if (encoder.pendingQuantizedFrame != null) {
                            totalFrames++
                        }
                        val durationCentiseconds: Int
                        val loopCount: Int
                        if (totalFrames > 1) {
                            durationCentiseconds = encoder.accumulatedDuration.toCentiseconds()
                                .coerceAtLeast(encoder.minDelayCentiseconds)
                            loopCount = encoder.loopCount
                        } else {
                            loopCount = -1
                            durationCentiseconds = 0
                        }
                        val previousFrame = encoder.previousFrame
                        val disposalMethod = encoder.disposalMethod
                        val frameWidth = pendingFrame.width
                        val frameHeight = pendingFrame.height
                        if (!encoder.initialized) {
                            encoder.width = frameWidth
                            encoder.height = frameHeight
                            runSuspended { encoder.initialize(frameWidth, frameHeight, loopCount) }
                            encoder.initialized = true
                        }
                        val optimizedPreviousFrame = encoder.optimizedFlag
                        // With the quantize executor closed, the last frame is quantized directly
                        // and goes through the same writing path.
                        val quantizedData = encoder.quantizeImage(pendingFrame)
                        writeOrOptimizeGifImage(
                            quantizedData,
                            previousFrame,
                            durationCentiseconds,
                            disposalMethod,
                            optimizedPreviousFrame,
                        )
                    }

                    // In optimizeQuantized mode writeOrOptimizeGifImage leaves its frame held
                    // back, so that frame is submitted here with the last chosen disposal method.
                    val previousImage = encoder.pendingQuantizedFrame
                    if (previousImage != null) {
                        val durationCentiseconds = encoder.pendingDurationCentiseconds
                        val disposalMethod = encoder.quantizedDisposalMethod
                        val dirtyRect = encoder.dirtyRect
                        val encodedFrame = if (dirtyRect != null) {
                            val (left, top, right, bottom) = dirtyRect.intersect(boundsOf(previousImage))
                            encoder.dirtyRect = null
                            previousImage.crop(left, top, right, bottom)
                        } else if (encoder.isTransparencyEnabled && encoder.skippedFrameCount > 0) {
                            previousImage.fillTransparency()
                        } else {
                            previousImage
                        }

                        submitEncodeInput(encodedFrame, durationCentiseconds, disposalMethod)

                        encoder.skippedFrameCount++

                        if (disposalMethod == DisposalMethod.DO_NOT_DISPOSE) {
                            encoder.dirtyRect = encodedFrame.toRectangle()
                        }
                    }

                    // The encode stage is closed only after the last submission, and the trailer
                    // is written after that.
                    encodeExecutor.close()
                    runSuspended { encoder.writeTrailer() }
                } catch (t: Throwable) {
                    closeException = t
                    throw t
                } finally {
                    // The sink is closed on every path; if the flush failed, a failure while
                    // closing is added to that exception as suppressed, otherwise it propagates.
                    if (closeException == null) {
                        runSuspended { encoder.closeSink() }
                    } else {
                        try {
                            runSuspended { encoder.closeSink() }
                        } catch (t: Throwable) {
                            closeException.addSuppressed(t)
                        }
                    }
                }
            }

            // The channel is closed only after every send above, and then the job is awaited.
            frameChannel.close()
            job.join()
        } catch (t: Throwable) {
            // The thrown exception takes priority; a recorded background error is attached to it
            // as suppressed.
            val error = error.get()
            if (error != null) t.addSuppressed(wrapWriteError(error))
            throw t
        }

        // After a clean close, a background failure recorded at any point is still reported here.
        val error = error.get()
        if (error != null) throw wrapWriteError(error)
    }

    /**
     * optimizedImage is the diff or full image to quantize, originalImage the full frame it came
     * from, and optimizedPreviousFrame tells whether optimizedImage is a diff.
     */
    public data class QuantizeInput(
        val optimizedImage: Image,
        val originalImage: Image,
        val durationCentiseconds: Int,
        val disposalMethod: DisposalMethod,
        val optimizedPreviousFrame: Boolean,
    )

    /**
     * Carries the quantized pixels with the other input fields unchanged; handleQuantizeOutput
     * passes them all to writeOrOptimizeGifImage.
     */
    public data class QuantizeOutput(
        val quantizedImageData: QuantizedImageData,
        val originalImage: Image,
        val durationCentiseconds: Int,
        val disposalMethod: DisposalMethod,
        val optimizedPreviousFrame: Boolean,
    )

    /**
     * Holds a frame that has already been cropped or filled, with the delay and disposal method to
     * write for it.
     */
    public data class EncodeInput(
        val imageData: QuantizedImageData,
        val durationCentiseconds: Int,
        val disposalMethod: DisposalMethod,
    )

    /**
     * source holds the encoded bytes copied to the sink; duration is the value transferToSink
     * sends on frameChannel.
     */
    public data class EncodeOutput(
        val source: Source,
        val duration: Duration,
    )
}
