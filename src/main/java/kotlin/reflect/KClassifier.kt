package kotlin.reflect

/**
 * A classifier in Kotlin reflection is either a class or a type parameter.
 */
@SinceKotlin("1.1")
public interface KClassifier
