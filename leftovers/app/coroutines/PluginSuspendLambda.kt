/*
 * Packs eleven coroutine bodies into one two-argument suspend lambda: caseId picks the body, and
 * the three Any? fields hold each body's captured values and, across suspension points, its saved
 * locals. invoke calls create, which builds a fresh instance with the same caseId and captured
 * fields and stores the passed value where that case expects it. It then runs invokeSuspend on
 * that copy. Each case is a label-driven state machine: label 0 does setup and the first
 * suspending call, later labels continue after a suspension, and any other label throws. Bodies
 * include driving a FilesystemPlugin controller and reporting to a PluginCall, consuming a
 * channel, sending messages to a store actor, building a flow from store updates and reading a
 * file into a collector.
 */
package app.coroutines

import a.a_2

import app.filesystem.flow.p0_2
import app.filesystem.flow.v0_2

import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.PluginCall

import e3.q1_2

import app.wrapper.m0_2
import app.wrapper.n0_2
import app.wrapper.t0_2
import app.wrapper.u0_2

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

import app.media.l1_2
import app.media.o0_2

import ya.r0_2

/** Suspend lambda whose body is selected by [caseId]. */
class PluginSuspendLambda : ha.i_2, oa.e_2 {
    /**
     * Resume point of the state machine. It is 0 before the first run, and each case sets it to 1,
     * 2 or 3 just before a call that may suspend, so the next invokeSuspend continues after that
     * call.
     */
    @JvmField
    var label: Int = 0

    /**
     * Selects the body in both create and invokeSuspend. Values 0 to 9 have their own branches;
     * any other value runs the file-reading branch, which create rebuilds with caseId 10.
     */
    @JvmField
    val caseId: Int

    /**
     * Captured value or saved local whose type depends on caseId, for example the String path in
     * the file branch. Cases 4 and 5 overwrite it with the iterator or collector before
     * suspending.
     */
    @JvmField
    var firstArg: Any? = null

    /**
     * Assigned only at construction, so every copy made by create shares the same value.
     */
    @JvmField
    val secondArg: Any?

    @JvmField
    var thirdArg: Any? = null

    /**
     * Fixes caseId 6 with the store in firstArg and the block in secondArg; create later puts its
     * received value in thirdArg.
     */
    constructor(store: i5.c0_2, block: oa.e_2, completion: fa.c_2?) : super(2, completion) {
        this.caseId = 6
        this.firstArg = store
        this.secondArg = block
    }

    /**
     * Sets only secondArg, as used by cases 4 and 5; case 5's create then writes the received
     * value into firstArg.
     */
    constructor(arg: Any?, completion: fa.c_2?, caseId: Int) : super(2, completion) {
        this.caseId = caseId
        this.secondArg = arg
    }

    /**
     * General form for cases 1, 7, 9 and 10, whose create adds the received value in thirdArg
     * afterwards.
     */
    constructor(firstArg: Any?, secondArg: Any?, completion: fa.c_2?, caseId: Int) : super(2, completion) {
        this.caseId = caseId
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    /**
     * Used by cases 0, 2 and 8, whose create copies thirdArg as captured state instead of taking
     * the received value.
     */
    constructor(thirdArg: Any?, firstArg: Any?, secondArg: Any?, completion: fa.c_2?, caseId: Int) : super(2, completion) {
        this.caseId = caseId
        this.thirdArg = thirdArg
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    /**
     * Fixes caseId 3 with the job in firstArg and the block in secondArg.
     */
    constructor(job: r0_2, block: oa.e_2, completion: fa.c_2?) : super(2, completion) {
        this.caseId = 3
        this.firstArg = job
        this.secondArg = block
    }

    /**
     * Each branch copies the captured fields into a new instance bound to completion. For cases 1,
     * 3, 6, 7, 9 and the else branch the value goes into thirdArg, for case 5 into firstArg, and
     * for 0, 2, 4 and 8 it is dropped.
     */
    override fun create(value: Any?, completion: fa.c_2): fa.c_2 {
        return when (caseId) {
            0 -> PluginSuspendLambda(thirdArg, firstArg, secondArg, completion, 0)
            1 -> PluginSuspendLambda(firstArg, secondArg, completion, 1).also { it.thirdArg = value }
            2 -> PluginSuspendLambda(thirdArg, firstArg, secondArg, completion, 2)
            3 -> PluginSuspendLambda(firstArg as r0_2, secondArg as oa.e_2, completion).also { it.thirdArg = value }
            4 -> PluginSuspendLambda(secondArg, completion, 4)
            5 -> PluginSuspendLambda(secondArg, completion, 5).also { it.firstArg = value }
            6 -> PluginSuspendLambda(firstArg as i5.c0_2, secondArg as oa.e_2, completion).also { it.thirdArg = value }
            7 -> PluginSuspendLambda(firstArg, secondArg, completion, 7).also { it.thirdArg = value }
            8 -> PluginSuspendLambda(thirdArg, firstArg, secondArg, completion, 8)
            9 -> PluginSuspendLambda(firstArg, secondArg, completion, 9).also { it.thirdArg = value }
            else -> PluginSuspendLambda(firstArg as String, secondArg, completion, 10).also { it.thirdArg = value }
        }
    }

    /**
     * Casts p2 to the completion type, so a second argument of another type throws
     * ClassCastException. The state machine always runs on the fresh copy, never on this instance.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as fa.c_2) as PluginSuspendLambda).invokeSuspend(aa.p_2.a)
    }

    /**
     * Every branch passes a COROUTINE_SUSPENDED result straight back, so the caller waits until
     * resumption re-enters with the label set before the suspending call.
     */
    override fun invokeSuspend(result: Any?): Any? {
        return when (caseId) {
            0 -> {
                val suspended = ga.a_2.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ib.b_2.J(result)
                } else {
                    ib.b_2.J(result)
                    // Calls target.a with this as continuation; if it suspends, the next resume
                    // enters with label 1 and skips to the code after it.
                    val target = thirdArg as e1.f_2
                    val argument = firstArg as e1.e_2
                    label = 1
                    if (target.a(argument, this) === suspended) {
                        return suspended
                    }
                }
                // Reached after target.a finished, directly or through resume; a null secondArg
                // skips pending.a().
                val pending = secondArg as ya.d0_2?
                pending?.a()
                aa.p_2.a
            }
            1 -> {
                var outcome: Any? = aa.p_2.a
                val suspended = ga.a_2.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ib.b_2.J(result)
                } else {
                    ib.b_2.J(result)
                    val scope = thirdArg as ya.t_2
                    val collector = firstArg as bb.f_2
                    val source = secondArg as cb.f_2
                    val context = source.s
                    val capacity = source.Q
                    // A capacity of -3 is replaced by Channel.BUFFERED, and any other value, for
                    // example 16, is passed on unchanged.
                    val produceCapacity = if (capacity == -3) Channel.BUFFERED else capacity
                    val overflow = source.R
                    val start = ya.u_2.ATOMIC
                    val block = cb.e_2(source, null, 0)
                    val channel = ab.j.a(produceCapacity, 4, overflow)
                    val combined = ya.v_2.f(scope.b(), context, true)
                    val dispatcher = ya.c0_2.a
                    // Adds ya.c0_2.a to the combined context only when the context differs from it
                    // and has no fa.d_2.s element; otherwise the context is used as is.
                    val producerContext = if (combined !== dispatcher && combined.m(fa.d_2.s) == null) combined.c(dispatcher) else combined
                    val producer = ab.o_2(producerContext, channel)
                    // Starts the producer with ATOMIC start, running block against the channel
                    // created above.
                    producer.Y(start, producer, block)
                    label = 1
                    // outcome becomes COROUTINE_SUSPENDED only when collecting from the producer
                    // suspends; otherwise it stays aa.p_2.a.
                    val emitted = bb.j0_2.g(collector, producer, true, this)
                    if ((if (emitted !== suspended) outcome else emitted) === suspended) {
                        outcome = suspended
                    }
                }
                outcome
            }
            2 -> {
                var outcome: Any? = aa.p_2.a
                val suspended = ga.a_2.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ib.b_2.J(result)
                } else {
                    ib.b_2.J(result)
                    val previous = thirdArg as PendingContinuation
                    val argument = firstArg as d1.e_2
                    val longArgument = (secondArg as x2.j).c
                    label = 1
                    // Builds a PendingContinuation with previous's receiver and this as
                    // completion, copies both arguments into it and runs its invokeSuspend
                    // directly; only a suspended result is passed back.
                    val next = PendingContinuation(previous.receiver, this)
                    next.argument = argument
                    next.longArgument = longArgument
                    if (next.invokeSuspend(outcome) === suspended) {
                        outcome = suspended
                    }
                }
                outcome
            }
            3 -> {
                val suspended = ga.a_2.COROUTINE_SUSPENDED
                val scope: ya.t_2
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        ib.b_2.J(result)
                        return aa.p_2.a
                    }
                    scope = thirdArg as ya.t_2
                    ib.b_2.J(result)
                } else {
                    ib.b_2.J(result)
                    scope = thirdArg as ya.t_2
                    val job = firstArg as r0_2
                    // Keeps the scope in thirdArg across the job.h suspension, because the label 1
                    // path reads it back from there.
                    thirdArg = scope
                    label = 1
                    if (job.h(this) === suspended) {
                        return suspended
                    }
                }
                val block = secondArg as oa.e_2
                // Clears thirdArg before the final call since no later state reads it; a resume at
                // label 2 only returns aa.p_2.a.
                thirdArg = null
                label = 2
                if (block.invoke(scope, this) === suspended) {
                    return suspended
                }
                aa.p_2.a
            }
            4 -> {
                val suspended = ga.a_2.COROUTINE_SUSPENDED
                var hasNext: Any? = result
                val channel: ab.q_2
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // On resume the channel comes from thirdArg, where it was saved before each
                    // suspension.
                    channel = thirdArg as ab.q_2
                } else {
                    ib.b_2.J(result)
                    channel = secondArg as ab.c_2
                }
                try {
                    val iterator: ab.b_2
                    if (label != 0) {
                        iterator = firstArg as ab.b_2
                        ib.b_2.J(result)
                    } else {
                        iterator = ab.b_2(channel as ab.c_2)
                        thirdArg = channel
                        firstArg = iterator
                        label = 1
                        // The suspending check for a next element; on resume its Boolean arrives
                        // as result, which is why hasNext starts as result.
                        hasNext = iterator.b(this)
                        if (hasNext === suspended) {
                            return suspended
                        }
                    }
                    while (hasNext as Boolean) {
                        iterator.c()
                        q1_2.b.set(false)
                        var shouldApply = false
                        // Reads c2.o_2.j.h while holding the c2.o_2.c lock, but calls c2.o_2.a()
                        // only after the lock is released.
                        synchronized(c2.o_2.c) {
                            val pending = c2.o_2.j.h
                            if (pending != null && pending.h()) {
                                shouldApply = true
                            }
                        }
                        if (shouldApply) {
                            c2.o_2.a()
                        }
                        // Saves channel and iterator before every suspension so the label 1 path
                        // can restore them.
                        thirdArg = channel
                        firstArg = iterator
                        label = 1
                        hasNext = iterator.b(this)
                        if (hasNext === suspended) {
                            return suspended
                        }
                    }
                } catch (failure: Throwable) {
                    // Cancel the consumed channel with the failure before rethrowing it
                    val cancellation = failure as? CancellationException
                        ?: CancellationException("Channel was consumed, consumer had failed").also { it.initCause(failure) }
                    // A failure that is not already a CancellationException is wrapped in one
                    // whose cause is the failure; the channel is cancelled with it and the
                    // original is rethrown.
                    channel.a(cancellation)
                    throw failure
                }
                // Reached only when hasNext is false. The normal end passes null to channel.a,
                // while the failure path passes the cancellation.
                channel.a(null)
                aa.p_2.a
            }
            5 -> {
                val unit = aa.p_2.a
                val store = secondArg as i5.c0_2
                val suspended = ga.a_2.COROUTINE_SUSPENDED
                val collector: bb.f_2
                val state: t0_2
                // Label 2 means the first value was already emitted, so state and collector are
                // restored and the flow setup below runs.
                if (label == 2) {
                    state = thirdArg as i5.d_2
                    collector = firstArg as bb.f_2
                    ib.b_2.J(result)
                } else {
                    val loaded: Any?
                    if (label != 0) {
                        if (label != 1) {
                            if (label != 3) {
                                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                            }
                            ib.b_2.J(result)
                            return unit
                        }
                        collector = firstArg as bb.f_2
                        ib.b_2.J(result)
                        loaded = result
                    } else {
                        ib.b_2.J(result)
                        collector = firstArg as bb.f_2
                        firstArg = collector
                        label = 1
                        // Loads the initial state through ya.v_2.s with store.R.b() and an i5.m_2
                        // block; a resume at label 1 receives it as result instead.
                        loaded = ya.v_2.s(store.R.b(), i5.m_2(store, null, 2), this)
                        if (loaded === suspended) {
                            return suspended
                        }
                    }
                    state = loaded as t0_2
                    // An i5.d_2 state has its value emitted to the collector first. An i5.o0_2
                    // rethrows its stored b, an m0_2 ends with aa.p_2.a and a u0_2 throws
                    // IllegalStateException; any other state falls through to the flow setup.
                    if (state is i5.d_2) {
                        val value = state.b
                        firstArg = collector
                        thirdArg = state
                        label = 2
                        if (collector.b(value, this) === suspended) {
                            return suspended
                        }
                    } else {
                        if (state is u0_2) {
                            throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        }
                        if (state is i5.o0_2) {
                            throw state.b
                        }
                        if (state is m0_2) {
                            return unit
                        }
                    }
                }
                // Chains store.W.Q through a mapping step, the p0_2 operator, a start block seeded
                // with state, an i5.q_2 wrapper and a completion block into one flow.
                val updates = store.W.Q as bb.t0_2
                val readBlock = i5.m_2(store, null, 0)
                val mapped = android.support.v4.media.e_2(readBlock, updates, 5)
                val operator = p0_2(2, null, 1)
                val chained = android.support.v4.media.e_2(mapped, operator, 6)
                val startBlock = i5.n_2(state, null, 0)
                val started = bb.n_2(chained, startBlock)
                val filtered = i5.q_2(started, 0)
                val completionBlock = i5.o_2(store, null)
                val flow = bb.k_2(filtered, completionBlock)
                // Clears the saved locals and sets label 3, so a resume after collecting only
                // returns aa.p_2.a.
                firstArg = null
                thirdArg = null
                label = 3
                // A v0_2 collector makes the body throw its stored s instead of collecting.
                if (collector is v0_2) {
                    throw collector.s
                }
                val collected = flow.m(collector, this)
                if ((if (collected !== suspended) unit else collected) !== suspended) {
                    return unit
                }
                suspended
            }
            6 -> {
                val store = firstArg as i5.c0_2
                var outcome = result
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ib.b_2.J(result)
                } else {
                    ib.b_2.J(result)
                    val scope = thirdArg as ya.t_2
                    // ack is created with true and H(null) is called on it at once. It then
                    // travels in the message together with the block, the store's current state
                    // from W.q() and scope.b().
                    val ack = ya.m_2(true)
                    ack.H(null)
                    val current: t0_2 = store.W.q()
                    val message = n0_2(secondArg as oa.e_2, ack, current, scope.b())
                    val actor = store.a0
                    val sent = (actor.R as ab.c_2).l(message)
                    // An ab.h_2 result rethrows its cause, or an ab.m_2 with the message "Channel
                    // was closed normally" when the cause is null; an ab.i_2 result throws
                    // IllegalStateException.
                    if (sent is ab.h_2) {
                        val cause = sent.a
                        throw cause ?: ab.m_2("Channel was closed normally")
                    }
                    if (sent is ab.i_2) {
                        throw IllegalStateException("Check failed.")
                    }
                    // getAndIncrement returns 0 only for the sender that finds the counter at
                    // zero, so only that sender launches an ActorSuspendLambda with case 7 on the
                    // actor's scope; later senders just raise the count.
                    if ((actor.S as i5.a_2).a.getAndIncrement() == 0) {
                        ya.v_2.l(actor.s as ya.t_2, null, ActorSuspendLambda(actor, null, 7), 3)
                    }
                    label = 1
                    // Returns whatever ack.W gives, possibly COROUTINE_SUSPENDED; a later resume
                    // returns its result unchanged.
                    outcome = ack.W(this)
                }
                outcome
            }
            7 -> {
                // The first run always reports suspension
                var outcome: Any? = ga.a_2.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ib.b_2.J(result)
                    outcome = aa.p_2.a
                } else {
                    ib.b_2.J(result)
                    val scope = thirdArg as ya.t_2
                    val target = firstArg as l1_2
                    val argument = secondArg as o0_2
                    label = 1
                    // The return value of target.c is not examined; label 1 makes the resume
                    // return aa.p_2.a.
                    target.c(scope, argument, this)
                }
                outcome
            }
            8 -> {
                val call = secondArg as PluginCall
                val suspended = ga.a_2.COROUTINE_SUSPENDED
                val outcome: Any?
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ib.b_2.J(result)
                    // On resume the result is unwrapped through the s field of aa.l_2, so outcome
                    // may hold either a value or an aa.k_2.
                    outcome = (result as aa.l_2).s
                } else {
                    ib.b_2.J(result)
                    val controller = (thirdArg as FilesystemPlugin).controller
                    val options = firstArg as y9.g0_2
                    label = 1
                    outcome = controller.d(options, this)
                    if (outcome === suspended) {
                        return suspended
                    }
                }
                // An outcome that is not aa.k_2 is a y9.f0_2 whose c0() is converted by h_2.o and
                // sent to the call through h0.d_2.A.
                if (outcome !is aa.k_2) {
                    val info = outcome as y9.f0_2
                    h0.d_2.A(call, android.support.v4.media.session.h_2.o(info.c0()), 2)
                }
                // Any error extracted by aa.l_2.a goes to h0.d_2.z with a message built from the
                // call's method name and the error.
                val error = aa.l_2.a(outcome)
                if (error != null) {
                    h0.d_2.z(call, a_2.Y(call.methodName, error))
                }
                aa.p_2.a
            }
            9 -> {
                // Read before thirdArg is cleared, so the callback still receives the value create
                // stored there.
                val info = thirdArg as y9.f0_2?
                val suspended = ga.a_2.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ib.b_2.J(result)
                } else {
                    ib.b_2.J(result)
                    val callback = firstArg as oa.f_2
                    val other = secondArg as y9.f0_2
                    thirdArg = null
                    label = 1
                    // The callback gets secondArg first and the stored, possibly null, info
                    // second.
                    if (callback.c(other, info, this) === suspended) {
                        return suspended
                    }
                }
                aa.p_2.a
            }
            else -> {
                val path = firstArg as String
                val suspended = ga.a_2.COROUTINE_SUSPENDED
                val closeable: Closeable
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    closeable = thirdArg as Closeable
                    try {
                        ib.b_2.J(result)
                    } catch (failure: Throwable) {
                        // When resuming throws, the stream and the failure go to h_2.j before the
                        // failure is rethrown.
                        android.support.v4.media.session.h_2.j(closeable, failure)
                        throw failure
                    }
                } else {
                    ib.b_2.J(result)
                    val collector = thirdArg as bb.f_2
                    val file = File(path)
                    if (!file.exists()) {
                        // A missing file throws y9.o_2 with the path before any stream is opened.
                        throw y9.o_2(path, null)
                    }
                    val stream = FileInputStream(file)
                    closeable = stream
                    val options = secondArg as y9.z_2
                    try {
                        val emitter = cb.u_2(collector, null, 2)
                        // Keeps the stream in thirdArg so the label 1 path can close it after a
                        // resume.
                        thirdArg = closeable
                        label = 1
                        // a_2.T receives the stream, the options, the number 8192 and an emitter
                        // wrapping the collector, with this as continuation.
                        if (a_2.T(stream, options, 8192, emitter, this) === suspended) {
                            return suspended
                        }
                    } catch (failure: Throwable) {
                        android.support.v4.media.session.h_2.j(closeable, failure)
                        throw failure
                    }
                }
                // Normal completion, direct or after resume, passes the stream with null to h_2.j.
                android.support.v4.media.session.h_2.j(closeable, null)
                aa.p_2.a
            }
        }
    }
}
