/*
 * Holds no state and defines no members; instances carry only identity.
 */
package config

class ConfigProvider
