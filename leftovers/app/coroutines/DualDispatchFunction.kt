/*
 * Maps two arguments to a result, choosing the branch by kind; the receiver is held by the base
 * class. Kind 0 reacts to a focus flag change on a Controller. Kind 1 turns a label and payload
 * into a credential read failure, and any kind other than 0, 1 or 2 turns them into a creation
 * result. Kind 2 passes a Key and a Value to Converter.convert.
 */
package app.coroutines

import app.channel.Channel
import app.credentials.Creation
import app.credentials.GetFailure
import app.credentials.NoCredentials
import app.filesystem.flow.FlowBlock
import app.focus.Flag
import app.focus.FlagState
import app.focus.Key
import app.geometry.Value
import app.interaction.Attach
import app.interaction.Detach
import app.launch.Launcher
import app.node.Registry
import app.platform.Converter
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.g_2

class DualDispatchFunction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    extraFlags: Int,
    @JvmField val kind: Int
) : g_2(arity, receiver, owner, name, signature, flags, extraFlags), (Any?, Any?) -> Any? {

    override operator fun invoke(o1: Any?, o2: Any?): Any? = when (kind) {
        0 -> {
            val oldValue = o1 as Flag
            val newValue = o2 as Flag
            val controller = receiver as Controller
            // Nothing happens if the controller is detached or the active state did not change.
            if (controller.attached) {
                val newState = (newValue as FlagState).isActive()
                if (newState != (oldValue as FlagState).isActive()) {
                    // onChange hears the new state before the launch, update and invalidation
                    // steps.
                    controller.onChange?.invoke(newState)
                    if (newState) {
                        Launcher.launch(controller.scope(), null, FlowBlock(controller, null, 2), 3)
                        val task = Ref.ObjectRef<Any?>()
                        Registry.observe(controller, FileProvider(task, controller, 1))
                        // any value found here fails the cast
                        if (task.element != null) {
                            throw ClassCastException()
                        }
                        val coordinator = controller.coordinator
                        if (coordinator != null) {
                            // When focus is gained, update runs only if a coordinator exists and
                            // its node is attached; when focus is lost, update always runs.
                            if (coordinator.node().attached) {
                                controller.update()
                            }
                        }
                    } else {
                        controller.update()
                    }
                    Registry.invalidate(controller)
                    val interactions = controller.interactions
                    if (interactions != null) {
                        // When focus is gained, an open Attach is closed with a Detach before a
                        // new one is emitted and stored, so focus holds at most one open Attach.
                        if (newState) {
                            val openAttach = controller.focus
                            if (openAttach != null) {
                                controller.emit(interactions, Detach(openAttach))
                                controller.focus = null
                            }
                            val attach = Attach()
                            controller.emit(interactions, attach)
                            controller.focus = attach
                        } else {
                            // When focus is lost, a stored Attach is closed and cleared; with none
                            // stored, nothing is emitted.
                            val attach = controller.focus
                            if (attach != null) {
                                controller.emit(interactions, Detach(attach))
                                controller.focus = null
                            }
                        }
                    }
                }
            }
            Unit
        }

        1 -> {
            val label = o1 as String?
            val payload = o2 as String?
            @Suppress("UNUSED_VARIABLE")
            val self = receiver as Channel
            // The canceled and interrupted labels give codes 0 and 2, the no-credentials label
            // gives NoCredentials, and any other label, null included, gives code 4; the payload
            // is passed through unchanged.
            when (label) {
                "GET_CANCELED_TAG" -> GetFailure(0, payload)
                "GET_NO_CREDENTIALS" -> NoCredentials(payload)
                "GET_INTERRUPTED" -> GetFailure(2, payload)
                else -> GetFailure(4, payload)
            }
        }

        2 -> {
            val left = o1 as Key
            val right = o2 as Value
            // The receiver is passed along as the converter, with the two arguments in the same
            // order.
            Converter.convert(receiver as Converter, left, right)
        }

        else -> {
            val label = o1 as String?
            val payload = o2 as String?
            @Suppress("UNUSED_VARIABLE")
            val self = receiver as Channel
            // The canceled and interrupted labels give codes 0 and 2, and any other label, null
            // included, gives 5, with the payload first.
            when (label) {
                "CREATE_CANCELED" -> Creation(payload, 0)
                "CREATE_INTERRUPTED" -> Creation(payload, 2)
                else -> Creation(payload, 5)
            }
        }
    }
}
