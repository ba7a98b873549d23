// Stand-in for expo-modules-core's Record (served only as sources that need Gradle and CMake):
// the empty marker type that expo-splash-screen's SplashScreenOptions implements.
package expo.modules.kotlin.records

interface Record
