package app.ui;

import X0.b_2;
import Y0.j;
import Y0.k_2;
import Y0.l_2;
import Y0.p_2;
import Y0.u_2;
import h1.Intrinsics;
import k1.c_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class NameGenerator {

    public static final List titles = k_2.u0(new String[]{"Captain", "Sir", "Lady", "Professor", "Agent", "Doctor", "Turbo", "Mega", "Little", "Grand", "Chief", "Major"});
    /**
     * Every plural used as a key in the nickname pairs below must also be a key here, or class
     * initialisation throws and the class becomes unusable.
     */
    public static final Object singularByPlural = u_2.Z(new b_2[]{new b_2("pickles", "Pickle"), new b_2("waffles", "Waffle"), new b_2("noodles", "Noodle"), new b_2("llamas", "Llama"), new b_2("walrus", "Walrus"), new b_2("pancakes", "Pancake"), new b_2("potatoes", "Potato"), new b_2("yetis", "Yeti"), new b_2("unicorns", "Unicorn"), new b_2("penguins", "Penguin"), new b_2("zombies", "Zombie"), new b_2("muffins", "Muffin"), new b_2("hamsters", "Hamster"), new b_2("ninjas", "Ninja"), new b_2("turtles", "Turtle"), new b_2("goats", "Goat"), new b_2("geese", "Goose"), new b_2("moose", "Moose"), new b_2("crabs", "Crab"), new b_2("donuts", "Donut"), new b_2("hedgehogs", "Hedgehog"), new b_2("lobsters", "Lobster"), new b_2("broccoli", "Broccoli"), new b_2("squirrels", "Squirrel"), new b_2("socks", "Sock"), new b_2("chickens", "Chicken"), new b_2("pirates", "Pirate"), new b_2("wizards", "Wizard"), new b_2("raccoons", "Raccoon"), new b_2("nachos", "Nacho"), new b_2("tacos", "Taco"), new b_2("pajamas", "Pajama"), new b_2("bacon", "Bacon"), new b_2("sloths", "Sloth"), new b_2("pandas", "Panda"), new b_2("spuds", "Spud"), new b_2("sushi", "Sushi"), new b_2("bagels", "Bagel"), new b_2("popcorn", "Popcorn"), new b_2("burritos", "Burrito"), new b_2("cupcakes", "Cupcake"), new b_2("dumplings", "Dumpling"), new b_2("pretzels", "Pretzel"), new b_2("otters", "Otter"), new b_2("parrots", "Parrot"), new b_2("koalas", "Koala"), new b_2("ferrets", "Ferret"), new b_2("marshmallows", "Marshmallow"), new b_2("jellybeans", "Jellybean"), new b_2("gnomes", "Gnome"), new b_2("goblins", "Goblin"), new b_2("ghosts", "Ghost"), new b_2("robots", "Robot"), new b_2("aliens", "Alien"), new b_2("dinos", "Dino"), new b_2("kittens", "Kitten"), new b_2("puppies", "Puppy"), new b_2("bunnies", "Bunny"), new b_2("ducklings", "Duckling"), new b_2("pigeons", "Pigeon"), new b_2("flamingos", "Flamingo"), new b_2("narwhals", "Narwhal"), new b_2("platypus", "Platypus"), new b_2("wombats", "Wombat"), new b_2("armadillos", "Armadillo"), new b_2("capybaras", "Capybara"), new b_2("alpacas", "Alpaca"), new b_2("meerkats", "Meerkat"), new b_2("chipmunks", "Chipmunk"), new b_2("weasels", "Weasel"), new b_2("badgers", "Badger"), new b_2("beavers", "Beaver"), new b_2("porcupines", "Porcupine"), new b_2("jellyfish", "Jellyfish"), new b_2("octopus", "Octopus"), new b_2("squids", "Squid"), new b_2("shrimps", "Shrimp"), new b_2("clams", "Clam"), new b_2("crumpets", "Crumpet"), new b_2("biscuits", "Biscuit"), new b_2("cookies", "Cookie"), new b_2("brownies", "Brownie"), new b_2("churros", "Churro"), new b_2("pierogi", "Pierogi"), new b_2("kebabs", "Kebab"), new b_2("nuggets", "Nugget"), new b_2("meatballs", "Meatball"), new b_2("ravioli", "Ravioli"), new b_2("lasagna", "Lasagna"), new b_2("cheddar", "Cheddar"), new b_2("avocados", "Avocado"), new b_2("coconuts", "Coconut"), new b_2("mangoes", "Mango"), new b_2("bananas", "Banana"), new b_2("pumpkins", "Pumpkin"), new b_2("turnips", "Turnip"), new b_2("radishes", "Radish"), new b_2("zucchini", "Zucchini"), new b_2("beans", "Bean"), new b_2("sprouts", "Sprout")});
    public static final ArrayList nameEntries;

    static {
        // Each pair holds a plural, which becomes the prefix of the generated key, and a fixed
        // nickname, which is one of the display names it can produce.
        List pairs = k_2.u0(new b_2[]{new b_2("pickles", "BigDill"), new b_2("waffles", "SyrupLord"), new b_2("noodles", "Slurpmaster"), new b_2("llamas", "DramaLlama"), new b_2("walrus", "TuskMaster"), new b_2("pancakes", "FlipKing"), new b_2("potatoes", "TaterTot"), new b_2("yetis", "BigFoot"), new b_2("unicorns", "Sparklehorn"), new b_2("penguins", "Waddler"), new b_2("zombies", "Brainmuncher"), new b_2("muffins", "Muffinator"), new b_2("hamsters", "WheelRunner"), new b_2("ninjas", "SilentSock"), new b_2("turtles", "Shellshock"), new b_2("goats", "TheGOAT"), new b_2("geese", "HonkBoss"), new b_2("moose", "Moosetache"), new b_2("crabs", "Pinchy"), new b_2("donuts", "Sprinkles"), new b_2("hedgehogs", "Spiky"), new b_2("lobsters", "ButterBoi"), new b_2("broccoli", "TreeHugger"), new b_2("squirrels", "NutHoarder"), new b_2("socks", "LeftSock"), new b_2("chickens", "EggCellent"), new b_2("pirates", "CaptainArr"), new b_2("wizards", "WandWaver"), new b_2("raccoons", "TrashPanda"), new b_2("nachos", "CheeseWiz"), new b_2("tacos", "Salsalito"), new b_2("pajamas", "SleepyHead"), new b_2("bacon", "Crispy"), new b_2("sloths", "SpeedDemon"), new b_2("pandas", "BambooBoss"), new b_2("spuds", "MashMaster"), new b_2("sushi", "RollModel"), new b_2("bagels", "Schmear"), new b_2("popcorn", "KernelPanic"), new b_2("burritos", "WrapStar"), new b_2("cupcakes", "Frosty"), new b_2("dumplings", "Dumpy"), new b_2("pretzels", "Twisty"), new b_2("otters", "HandHolder"), new b_2("parrots", "Copycat"), new b_2("koalas", "GumLeaf"), new b_2("ferrets", "Weaselnator"), new b_2("marshmallows", "Squishy"), new b_2("jellybeans", "BeanCounter"), new b_2("gnomes", "GardenBoss"), new b_2("goblins", "GoldGrabber"), new b_2("ghosts", "Boo"), new b_2("robots", "Beep"), new b_2("aliens", "Probe"), new b_2("dinos", "Rawr"), new b_2("kittens", "Purrito"), new b_2("puppies", "GoodBoy"), new b_2("bunnies", "HopScotch"), new b_2("ducklings", "UglyDuck"), new b_2("pigeons", "Coo"), new b_2("flamingos", "OneLeg"), new b_2("narwhals", "SeaUnicorn"), new b_2("platypus", "DuckBill"), new b_2("wombats", "Wombo"), new b_2("armadillos", "RollyPolly"), new b_2("capybaras", "Chillmaster"), new b_2("alpacas", "Fluffy"), new b_2("meerkats", "Lookout"), new b_2("chipmunks", "CheekStuffer"), new b_2("weasels", "Sneaky"), new b_2("badgers", "Grumbles"), new b_2("beavers", "DamBuilder"), new b_2("porcupines", "Pokey"), new b_2("jellyfish", "Wobbles"), new b_2("octopus", "EightArms"), new b_2("squids", "InkBlot"), new b_2("shrimps", "Shrimpy"), new b_2("clams", "HappyClam"), new b_2("crumpets", "TeaTime"), new b_2("biscuits", "Dunker"), new b_2("cookies", "CrumbBum"), new b_2("brownies", "Fudgy"), new b_2("churros", "Cinnamon"), new b_2("pierogi", "Babushka"), new b_2("kebabs", "Skewer"), new b_2("nuggets", "Dipper"), new b_2("meatballs", "Saucy"), new b_2("ravioli", "PastaLaVista"), new b_2("lasagna", "Layers"), new b_2("cheddar", "Cheesy"), new b_2("avocados", "Guac"), new b_2("coconuts", "Coco"), new b_2("mangoes", "MangoTango"), new b_2("bananas", "TopBanana"), new b_2("pumpkins", "SpiceLatte"), new b_2("turnips", "TurnipTwister"), new b_2("radishes", "Rad"), new b_2("zucchini", "Zuke"), new b_2("beans", "MagicBean"), new b_2("sprouts", "Sprout")});
        ArrayList allEntries = new ArrayList();
        // Besides its own nickname, every food gets one entry per title, such as "Captain" + singular form.
        for (Iterator it = pairs.iterator(); it.hasNext(); ) {
            String foodName = (String) ((b_2) it.next()).a;
            Iterable titleList = titles;
            // Sized to the title count (12), since each title adds exactly one entry for this
            // food.
            ArrayList destination = new ArrayList(l_2.w0(titleList));
            Iterator it2 = titleList.iterator();
            while (it2.hasNext()) {
                String title = (String) it2.next();
                Object map = singularByPlural;
                Intrinsics.e(map, "<this>");
                Object singular = ((Map) map).get(foodName);
                // A null from get() alone would also match a key mapped to null, so containsKey
                // separates that from a truly absent key. Only an absent plural throws, and an
                // exception in a static initializer reaches callers as
                // ExceptionInInitializerError.
                if (singular == null && !((Map) map).containsKey(foodName)) {
                    throw new NoSuchElementException("Key " + foodName + " is missing in the map.");
                }
                // The title and singular are joined with no space, so "Captain" and "Pickle" give
                // "CaptainPickle".
                destination.add(new b_2(foodName, title + singular));
            }
            p_2.x0(allEntries, destination);
        }
        // Both the fixed nickname pairs and the titled entries feed the list that generate() draws
        // from.
        nameEntries = j.B0(pairs, allEntries);
    }

    // Picks a random entry and appends a zero-padded two-digit number to its key.
    public static NickChannel generate() {
        ArrayList entries = nameEntries;
        i1.d_2 random2 = i1.e.a;
        Intrinsics.e(entries, "<this>");
        Intrinsics.e(random2, "random");
        // Guards the random index below, which needs at least one entry.
        if (entries.isEmpty()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        b_2 entry = (b_2) entries.get(i1.e.b.g(entries.size()));
        String plural = (String) entry.a;
        String singular = (String) entry.b;
        c_2 range = new c_2(1, 99, 1);
        int number;
        try {
            number = z1.d_2.Y(random2, range);
        } catch (IllegalArgumentException e) {
            throw new NoSuchElementException(e.getMessage());
        }
        String valueOf = String.valueOf(number);
        Intrinsics.e(valueOf, "<this>");
        // Numbers of two or more digits are used unchanged, so 42 stays "42".
        if (2 <= valueOf.length()) {
            String value = valueOf.subSequence(0, valueOf.length()).toString();
            // The second argument is the plural, an underscore and the digits, such as
            // "pickles_42". The first is the entry's display name, either a nickname or a titled
            // name, even though the variable is called singular.
            return new NickChannel(singular, plural + "_" + value);
        }
        StringBuilder stringBuilder = new StringBuilder(2);
        // Pads to a width of two, so 7 gets one leading zero and becomes "07", giving a key like
        // "pickles_07".
        int repeat = 2 - valueOf.length();
        int count = 1;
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
        return new NickChannel(singular, plural + "_" + value2);
    }
}
