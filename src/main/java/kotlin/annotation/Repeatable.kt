package kotlin.annotation

/**
 * Specifies that an annotation on either a class or a method declaration may be applied more than
 * once. For example,
 * ```
 * // is allowed to be applied 2 times
 * @MyAnnotation("one")
 * @MyAnnotation("two")
 * class MyClass
 * ```

 */
@Target(AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.RUNTIME)
public annotation class Repeatable
