/*
 * Builds a fixed pool of (plural food word, display name) pairs once, when the class loads, and
 * hands out random records drawn from that pool. The static initializer combines each food's own
 * nickname with one title-plus-singular name per title, taking the singular from the
 * plural-to-singular map. Every food key in the nickname list must also be a key in that map, or
 * class loading fails. generate only reads the finished list, picks one pair at random, and pairs
 * its display name with the plural word plus an underscore and a two-digit number.
 */
package app.ui;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import kotlin.random.Random;
import kotlin.random.RandomKt;

/**
 * Declared abstract and given only static members, so it cannot be created with new and is used
 * through its static state and generate alone.
 */
public abstract class NameGenerator {

    /**
     * Twelve prefixes, each joined straight onto a singular with no space, as in "Captain" +
     * "Pickle" giving "CaptainPickle".
     */
    public static final List titles = CollectionsKt.listOf(new String[]{"Captain", "Sir", "Lady", "Professor", "Agent", "Doctor", "Turbo", "Mega", "Little", "Grand", "Chief", "Major"});
    /**
     * Typed as Object and cast to Map where it is read; its keys must cover every plural used as a
     * food key in the static initializer.
     */
    public static final Object singularByPlural = MapsKt.mapOf(new Pair[]{new Pair("pickles", "Pickle"), new Pair("waffles", "Waffle"), new Pair("noodles", "Noodle"), new Pair("llamas", "Llama"), new Pair("walrus", "Walrus"), new Pair("pancakes", "Pancake"), new Pair("potatoes", "Potato"), new Pair("yetis", "Yeti"), new Pair("unicorns", "Unicorn"), new Pair("penguins", "Penguin"), new Pair("zombies", "Zombie"), new Pair("muffins", "Muffin"), new Pair("hamsters", "Hamster"), new Pair("ninjas", "Ninja"), new Pair("turtles", "Turtle"), new Pair("goats", "Goat"), new Pair("geese", "Goose"), new Pair("moose", "Moose"), new Pair("crabs", "Crab"), new Pair("donuts", "Donut"), new Pair("hedgehogs", "Hedgehog"), new Pair("lobsters", "Lobster"), new Pair("broccoli", "Broccoli"), new Pair("squirrels", "Squirrel"), new Pair("socks", "Sock"), new Pair("chickens", "Chicken"), new Pair("pirates", "Pirate"), new Pair("wizards", "Wizard"), new Pair("raccoons", "Raccoon"), new Pair("nachos", "Nacho"), new Pair("tacos", "Taco"), new Pair("pajamas", "Pajama"), new Pair("bacon", "Bacon"), new Pair("sloths", "Sloth"), new Pair("pandas", "Panda"), new Pair("spuds", "Spud"), new Pair("sushi", "Sushi"), new Pair("bagels", "Bagel"), new Pair("popcorn", "Popcorn"), new Pair("burritos", "Burrito"), new Pair("cupcakes", "Cupcake"), new Pair("dumplings", "Dumpling"), new Pair("pretzels", "Pretzel"), new Pair("otters", "Otter"), new Pair("parrots", "Parrot"), new Pair("koalas", "Koala"), new Pair("ferrets", "Ferret"), new Pair("marshmallows", "Marshmallow"), new Pair("jellybeans", "Jellybean"), new Pair("gnomes", "Gnome"), new Pair("goblins", "Goblin"), new Pair("ghosts", "Ghost"), new Pair("robots", "Robot"), new Pair("aliens", "Alien"), new Pair("dinos", "Dino"), new Pair("kittens", "Kitten"), new Pair("puppies", "Puppy"), new Pair("bunnies", "Bunny"), new Pair("ducklings", "Duckling"), new Pair("pigeons", "Pigeon"), new Pair("flamingos", "Flamingo"), new Pair("narwhals", "Narwhal"), new Pair("platypus", "Platypus"), new Pair("wombats", "Wombat"), new Pair("armadillos", "Armadillo"), new Pair("capybaras", "Capybara"), new Pair("alpacas", "Alpaca"), new Pair("meerkats", "Meerkat"), new Pair("chipmunks", "Chipmunk"), new Pair("weasels", "Weasel"), new Pair("badgers", "Badger"), new Pair("beavers", "Beaver"), new Pair("porcupines", "Porcupine"), new Pair("jellyfish", "Jellyfish"), new Pair("octopus", "Octopus"), new Pair("squids", "Squid"), new Pair("shrimps", "Shrimp"), new Pair("clams", "Clam"), new Pair("crumpets", "Crumpet"), new Pair("biscuits", "Biscuit"), new Pair("cookies", "Cookie"), new Pair("brownies", "Brownie"), new Pair("churros", "Churro"), new Pair("pierogi", "Pierogi"), new Pair("kebabs", "Kebab"), new Pair("nuggets", "Nugget"), new Pair("meatballs", "Meatball"), new Pair("ravioli", "Ravioli"), new Pair("lasagna", "Lasagna"), new Pair("cheddar", "Cheddar"), new Pair("avocados", "Avocado"), new Pair("coconuts", "Coconut"), new Pair("mangoes", "Mango"), new Pair("bananas", "Banana"), new Pair("pumpkins", "Pumpkin"), new Pair("turnips", "Turnip"), new Pair("radishes", "Radish"), new Pair("zucchini", "Zucchini"), new Pair("beans", "Bean"), new Pair("sprouts", "Sprout")});
    /**
     * Set exactly once in the static block below; holds the own-nickname pairs first, followed by
     * every titled pair.
     */
    public static final List nameEntries;

    static {
        // Each pair maps a plural key to a standalone nickname, such as "pickles" to "BigDill";
        // only the first element is reused for the titled entries.
        List pairs = CollectionsKt.listOf(new Pair[]{new Pair("pickles", "BigDill"), new Pair("waffles", "SyrupLord"), new Pair("noodles", "Slurpmaster"), new Pair("llamas", "DramaLlama"), new Pair("walrus", "TuskMaster"), new Pair("pancakes", "FlipKing"), new Pair("potatoes", "TaterTot"), new Pair("yetis", "BigFoot"), new Pair("unicorns", "Sparklehorn"), new Pair("penguins", "Waddler"), new Pair("zombies", "Brainmuncher"), new Pair("muffins", "Muffinator"), new Pair("hamsters", "WheelRunner"), new Pair("ninjas", "SilentSock"), new Pair("turtles", "Shellshock"), new Pair("goats", "TheGOAT"), new Pair("geese", "HonkBoss"), new Pair("moose", "Moosetache"), new Pair("crabs", "Pinchy"), new Pair("donuts", "Sprinkles"), new Pair("hedgehogs", "Spiky"), new Pair("lobsters", "ButterBoi"), new Pair("broccoli", "TreeHugger"), new Pair("squirrels", "NutHoarder"), new Pair("socks", "LeftSock"), new Pair("chickens", "EggCellent"), new Pair("pirates", "CaptainArr"), new Pair("wizards", "WandWaver"), new Pair("raccoons", "TrashPanda"), new Pair("nachos", "CheeseWiz"), new Pair("tacos", "Salsalito"), new Pair("pajamas", "SleepyHead"), new Pair("bacon", "Crispy"), new Pair("sloths", "SpeedDemon"), new Pair("pandas", "BambooBoss"), new Pair("spuds", "MashMaster"), new Pair("sushi", "RollModel"), new Pair("bagels", "Schmear"), new Pair("popcorn", "KernelPanic"), new Pair("burritos", "WrapStar"), new Pair("cupcakes", "Frosty"), new Pair("dumplings", "Dumpy"), new Pair("pretzels", "Twisty"), new Pair("otters", "HandHolder"), new Pair("parrots", "Copycat"), new Pair("koalas", "GumLeaf"), new Pair("ferrets", "Weaselnator"), new Pair("marshmallows", "Squishy"), new Pair("jellybeans", "BeanCounter"), new Pair("gnomes", "GardenBoss"), new Pair("goblins", "GoldGrabber"), new Pair("ghosts", "Boo"), new Pair("robots", "Beep"), new Pair("aliens", "Probe"), new Pair("dinos", "Rawr"), new Pair("kittens", "Purrito"), new Pair("puppies", "GoodBoy"), new Pair("bunnies", "HopScotch"), new Pair("ducklings", "UglyDuck"), new Pair("pigeons", "Coo"), new Pair("flamingos", "OneLeg"), new Pair("narwhals", "SeaUnicorn"), new Pair("platypus", "DuckBill"), new Pair("wombats", "Wombo"), new Pair("armadillos", "RollyPolly"), new Pair("capybaras", "Chillmaster"), new Pair("alpacas", "Fluffy"), new Pair("meerkats", "Lookout"), new Pair("chipmunks", "CheekStuffer"), new Pair("weasels", "Sneaky"), new Pair("badgers", "Grumbles"), new Pair("beavers", "DamBuilder"), new Pair("porcupines", "Pokey"), new Pair("jellyfish", "Wobbles"), new Pair("octopus", "EightArms"), new Pair("squids", "InkBlot"), new Pair("shrimps", "Shrimpy"), new Pair("clams", "HappyClam"), new Pair("crumpets", "TeaTime"), new Pair("biscuits", "Dunker"), new Pair("cookies", "CrumbBum"), new Pair("brownies", "Fudgy"), new Pair("churros", "Cinnamon"), new Pair("pierogi", "Babushka"), new Pair("kebabs", "Skewer"), new Pair("nuggets", "Dipper"), new Pair("meatballs", "Saucy"), new Pair("ravioli", "PastaLaVista"), new Pair("lasagna", "Layers"), new Pair("cheddar", "Cheesy"), new Pair("avocados", "Guac"), new Pair("coconuts", "Coco"), new Pair("mangoes", "MangoTango"), new Pair("bananas", "TopBanana"), new Pair("pumpkins", "SpiceLatte"), new Pair("turnips", "TurnipTwister"), new Pair("radishes", "Rad"), new Pair("zucchini", "Zuke"), new Pair("beans", "MagicBean"), new Pair("sprouts", "Sprout")});
        ArrayList allEntries = new ArrayList();
        // Besides its own nickname, every food gets one entry per title, such as "Captain" + singular form.
        for (Iterator it = pairs.iterator(); it.hasNext(); ) {
            String foodName = (String) ((Pair) it.next()).getFirst();
            Iterable titleList = titles;
            // Presized to the title count, since collectionSizeOrDefault returns a collection's
            // size and falls back to 10 only for non-collections.
            ArrayList destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(titleList, 10));
            Iterator it2 = titleList.iterator();
            while (it2.hasNext()) {
                String title = (String) it2.next();
                Object map = singularByPlural;
                Intrinsics.checkNotNullParameter(map, "<this>");
                // The singular is looked up again for every title even though it depends only on
                // foodName, so a missing key fails on the first title.
                Object singular = ((Map) map).get(foodName);
                // A null from get counts as missing only when containsKey also says so; with no
                // null values in the map, a null means the key is absent and the exception names
                // it, which aborts class initialization.
                if (singular == null && !((Map) map).containsKey(foodName)) {
                    throw new NoSuchElementException("Key " + foodName + " is missing in the map.");
                }
                // For "pickles" and "Captain" this adds ("pickles", "CaptainPickle"); the first
                // element stays the plural key, as in the nickname pairs.
                destination.add(new Pair(foodName, title + singular));
            }
            CollectionsKt.addAll(allEntries, destination);
        }
        // plus builds a new list, nicknames before titled names, so each food contributes one
        // nickname entry and twelve titled ones; a uniform pick therefore favours each food
        // equally but returns a titled name twelve times out of thirteen.
        nameEntries = CollectionsKt.plus(pairs, allEntries);
    }

    // Picks a random entry and appends a zero-padded two-digit number to its key.
    public static NickChannel generate() {
        List entries = nameEntries;
        Random random2 = Random.Default;
        Intrinsics.checkNotNullParameter(entries, "<this>");
        Intrinsics.checkNotNullParameter(random2, "random");
        if (entries.isEmpty()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        // nextInt(size) yields an index from 0 to size minus 1, so every entry in the pool has the
        // same chance.
        Pair entry = (Pair) entries.get(Random.Default.nextInt(entries.size()));
        // Despite their names, plural holds the pair's first element, the food key, and singular
        // holds the display name, which may be a nickname such as "BigDill" or a titled name such
        // as "CaptainPickle".
        String plural = (String) entry.getFirst();
        String singular = (String) entry.getSecond();
        // IntRange is inclusive at both ends, so the number is from 1 to 99 and zero never occurs.
        IntRange range = new IntRange(1, 99);
        int number;
        try {
            number = RandomKt.nextInt(random2, range);
        } catch (IllegalArgumentException e) {
            throw new NoSuchElementException(e.getMessage());
        }
        String valueOf = String.valueOf(number);
        Intrinsics.checkNotNullParameter(valueOf, "<this>");
        // Numbers 10 to 99 already have two digits and are used unchanged; the subSequence over
        // the full length gives back the same text.
        if (2 <= valueOf.length()) {
            String value = valueOf.subSequence(0, valueOf.length()).toString();
            // For entry ("pickles", "CaptainPickle") and number 42 this returns
            // NickChannel("CaptainPickle", "pickles_42").
            return new NickChannel(singular, plural + "_" + value);
        }
        StringBuilder stringBuilder = new StringBuilder(2);
        // Only one-digit numbers reach this point, so repeat is 1 and the loop below writes a
        // single leading zero.
        int repeat = 2 - valueOf.length();
        int count = 1;
        // Trace for 7: valueOf is "7", repeat is 1, one '0' is appended, count equals repeat so
        // the loop breaks, and the digit is appended next, giving "07".
        if (1 <= repeat) {
            while (true) {
                stringBuilder.append('0');
                if (count == repeat) {
                    break;
                }
                count++;
            }
        }
        stringBuilder.append((CharSequence) valueOf);
        String value2 = stringBuilder.toString();
        // For entry ("llamas", "DramaLlama") and number 7 this returns NickChannel("DramaLlama",
        // "llamas_07"), so the suffix always has exactly two digits.
        return new NickChannel(singular, plural + "_" + value2);
    }
}
