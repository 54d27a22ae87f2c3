// Stand-in for Vault's EconomyResponse: whether the economy took a transaction.
package net.milkbowl.vault.economy;

public record EconomyResponse(boolean transactionSuccess) {
}
