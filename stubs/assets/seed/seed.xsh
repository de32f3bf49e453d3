Stand-in for the game runtime's shader seed (seed.xsh): a placeholder, not real shader data.
