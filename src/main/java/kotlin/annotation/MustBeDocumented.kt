package kotlin.annotation

/**
 * Specifies that this annotation is a part of the public API and therefore should be
 * included in the generated documentation for the containing class or method.
 */
@Target(AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.RUNTIME)
public annotation class MustBeDocumented
