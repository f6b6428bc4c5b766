package io.github.priteto.createlanterns.ring;

import com.google.common.collect.MapMaker;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Status light cast on a body by a ring. It lives on the entity as an attachment
 * ({@link GLAttachments#MARKS}), ticks, and ends on its own.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class LightMarks {

  /** What a mark does. The ordinal is the kind's id on the wire, so the order matters. */
  public enum Kind {
    /**
     * Kinds are written as their ordinal in one byte and read back as a signed byte. New kinds go
     * at the end, and only ordinals up to 127 survive the trip.
     */
    SHIELD(true), MENDING(true),
    AFRAID(true, new Bend(Attributes.ATTACK_DAMAGE, "afraid", -0.5,
      AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, false)),
    LOST(false), CORRODING(true), SEARING(true), CRYSTAL(true), VANISHED(true),
    RAPTURE(true,
      new Bend(Attributes.MOVEMENT_SPEED, "rapture_speed", 0.4,
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, false),
      new Bend(Attributes.JUMP_STRENGTH, "rapture_jump", 0.2, AttributeModifier.Operation.ADD_VALUE, false),
      new Bend(Attributes.SAFE_FALL_DISTANCE, "rapture_fall", 2.0, AttributeModifier.Operation.ADD_VALUE,
        false),
      new Bend(Attributes.BLOCK_BREAK_SPEED, "rapture_dig", 0.4,
        AttributeModifier.Operation.ADD_MULTIPLIED_BASE, false),
      new Bend(Attributes.ATTACK_SPEED, "rapture_swing", 0.2,
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, false)),
    /**
     * This is the only scaled bend. Attack damage rises by 1.0 times the mark's amount, so an
     * amount of 2.5 gives +2.5.
     */
    ENRAGED(true, new Bend(Attributes.ATTACK_DAMAGE, "enraged", 1.0, AttributeModifier.Operation.ADD_VALUE, true)),
    CHERISHED(true,
      new Bend(Attributes.ATTACK_DAMAGE, "cherished", 3.0, AttributeModifier.Operation.ADD_VALUE, false)),
    LUCKY(false, new Bend(Attributes.LUCK, "lucky", 1.0, AttributeModifier.Operation.ADD_VALUE, false)),
    SCORCHED(true), KINDLED(true), SWORN(true), EXPOSED(true), PAUSED(true), CONSTRUCT(true);

    /** Sent to clients. Unshown marks still act on the server but never go over the wire. */
    public final boolean shown;
    final Bend[] bends;

    Kind(boolean shown, Bend... bends) {
      this.shown = shown;
      this.bends = bends;
    }

    /** Unknown ordinals fall back to SHIELD rather than throwing. */
    public static Kind byOrdinal(int i) {
      // An unknown id becomes SHIELD. A stray id therefore shows as a shield rather than failing
      // the whole packet.
      return i >= 0 && i < VALUES.length ? VALUES[i] : SHIELD;
    }

    private static final Kind[] VALUES = values();
  }

  /**
   * An attribute modifier a kind holds while the mark lasts. A {@code scaled} bend multiplies its
   * {@code amount} by the mark's amount; an unscaled one uses its amount as is.
   */
  record Bend(Holder<Attribute> attribute, String name, double amount,
              AttributeModifier.Operation operation, boolean scaled) {

    /**
     * Modifiers are found and removed by this id. Two bends with the same name on one attribute
     * would replace each other, and ending one would remove the other.
     */
    ResourceLocation id() {
      return CreateLanterns.id(name);
    }
  }

  /** One mark on a body: its kind, the game times it started and ends, its strength, its tint and
   *  its giver. */
  public record Mark(Kind kind, long start, long until, float amount, int rgb, @Nullable UUID from) {
    public Mark withAmount(float amount) {
      return new Mark(kind, start, until, amount, rgb, from);
    }

    /** The giver's UUID, or null when the mark has none. */
    @Nullable
    public UUID from() {
      return from;
    }
  }

  /**
   * The attachment's shape: at most one mark per kind. {@link SyncHandler} sends the shown ones to
   * clients.
   */
  public static final class Marks {

    private final Map<Kind, Mark> marks = new EnumMap<>(Kind.class);

    /** The stored mark of this kind, or null; it may already have expired until the tick sweeps it. */
    @Nullable
    public Mark get(Kind kind) {
      return marks.get(kind);
    }

    public boolean isEmpty() { return marks.isEmpty(); }

    public List<Mark> all() {
      return List.copyOf(marks.values());
    }
  }

  /** Entities this client has received or placed marks on. Weak keys, so unloaded entities drop out. */
  private static final Set<Entity> MARKED_ON_CLIENT =
    Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

  /** The client's marked living bodies in {@code level}. Prunes entries that are removed, in another
   *  level, or no longer marked. */
  public static List<LivingEntity> markedOnClient(Level level) {
    // With nothing remembered, this skips the iterator walk entirely.
    if (MARKED_ON_CLIENT.isEmpty()) return List.of();
    List<LivingEntity> here = new ArrayList<>();
    Iterator<Entity> it = MARKED_ON_CLIENT.iterator();
    while (it.hasNext()) {
      Entity e = it.next();
      Marks m = e.getExistingDataOrNull(GLAttachments.MARKS);
      if (e.isRemoved() || e.level() != level || !(e instanceof LivingEntity living)
        || m == null || m.isEmpty()) {
        it.remove();                                         // gone from the world, or cleansed
      } else here.add(living);
    }
    return here;
  }

  /** Drop everything this client remembered. */
  public static void forgetClientMarks() {
    MARKED_ON_CLIENT.clear();
  }

  /**
   * Wire codec for the {@link Kind#shown} marks: per mark the ordinal, start and end game times as
   * varlongs, the amount, the tint, and the optional giver UUID.
   */
  public static final class SyncHandler implements AttachmentSyncHandler<Marks> {

    @Override
    public void write(RegistryFriendlyByteBuf buf, Marks v, boolean initialSync) {
      // Only what can show; hidden kinds stay on the server.
      List<Mark> shown = new ArrayList<>();
      for (Mark m : v.marks.values()) {
        if (m.kind().shown) shown.add(m);
      }
      buf.writeVarInt(shown.size());
      for (Mark m : shown) {
        buf.writeByte(m.kind().ordinal());
        buf.writeVarLong(m.start());
        buf.writeVarLong(m.until());
        buf.writeFloat(m.amount());
        buf.writeInt(m.rgb());
        buf.writeBoolean(m.from() != null);
        if (m.from() != null) UUIDUtil.STREAM_CODEC.encode(buf, m.from());
      }
    }

    @Override
    public Marks read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, @Nullable Marks previous) {
      // Receiving marks means this client can see the body.
      if (holder instanceof Entity e && e.level().isClientSide) MARKED_ON_CLIENT.add(e);
      // Each sync replaces the whole set, so marks that ended on the server disappear on the
      // client as well.
      Marks v = previous != null ? previous : new Marks();
      v.marks.clear();
      int count = buf.readVarInt();
      for (int i = 0; i < count; i++) {
        Kind kind = Kind.byOrdinal(buf.readByte());
        long start = buf.readVarLong();
        long until = buf.readVarLong();
        float amount = buf.readFloat();
        int rgb = buf.readInt();
        // Fields are read in exactly the order write() emits them. The flag byte tells whether a
        // UUID follows.
        UUID from = buf.readBoolean() ? UUIDUtil.STREAM_CODEC.decode(buf) : null;
        v.marks.put(kind, new Mark(kind, start, until, amount, rgb, from));
      }
      return v;
    }
  }

  private LightMarks() {}

  // ── query ─────────────────────────────────────────────────────────────────

  /** The live mark of this kind, or null. Live is judged by the mark's own end time, so an expired
   *  mark reads as absent even before the tick removes it. */
  @Nullable
  public static Mark get(Entity entity, Kind kind) {
    Marks marks = entity.getExistingDataOrNull(GLAttachments.MARKS);
    Mark m = marks != null ? marks.get(kind) : null;
    // The end time is exclusive: at now == until the mark already reads as absent.
    return m != null && entity.level().getGameTime() < m.until() ? m : null;
  }

  public static boolean has(Entity entity, Kind kind) {
    return get(entity, kind) != null;
  }

  /** Whether a live mark of this kind was given by {@code of}. */
  public static boolean of(Entity entity, Kind kind, Entity of) {
    Mark m = get(entity, kind);
    // A mark without a giver never matches, since equals(null) is false.
    return m != null && of.getUUID().equals(m.from());
  }


  // ── dispatch ──────────────────────────────────────────────────────────────

  /**
   * Stamp this kind on this body for {@code ticks}. A still-live mark keeps its start time and the
   * larger of its old and new amounts, except Shield and Enraged, which take the new amount.
   *
   * <p>Always returns the stored mark.
   */
  public static Mark put(LivingEntity entity, Kind kind, int ticks, float power, int rgb, @Nullable Entity cast) {
    long now = entity.level().getGameTime();
    // Unlike the queries, this creates the attachment on first use.
    Marks marks = entity.getData(GLAttachments.MARKS);                    // creates the attachment if missing

    // A client placing a mark itself remembers the body as marked.
    if (entity.level().isClientSide) MARKED_ON_CLIENT.add(entity);

    Mark old = marks.get(kind);
    boolean kept = old != null && now < old.until();
    // A live mark at 3 renewed at 2 stays at 3. Shield and Enraged would drop to 2. For Shield, a
    // renewal therefore resets its strength rather than stacking.
    float amount = kept && kind != Kind.SHIELD && kind != Kind.ENRAGED
      ? Math.max(old.amount(), power) : power;
    // A renewed mark keeps its start; a fresh mark starts now.
    Mark mark = new Mark(kind, kept ? old.start() : now, now + ticks, amount, rgb,
      cast != null ? cast.getUUID() : null);
    marks.marks.put(kind, mark);
    // A body burns by one fire: Scorched replaces Kindled.
    if (kind == Kind.SCORCHED) marks.marks.remove(Kind.KINDLED);
    bend(entity, mark);
    // Invisibility applies immediately rather than waiting for the next tick.
    if (kind == Kind.VANISHED) entity.setInvisible(true);
    if (kind.shown) sync(entity);            // unshown marks are never sent
    return mark;
  }

  /** End a mark now; does nothing if none of this kind is stored. */
  public static void clear(LivingEntity entity, Kind kind) {
    Marks marks = entity.getExistingDataOrNull(GLAttachments.MARKS);
    Mark mark = marks != null ? marks.marks.remove(kind) : null;
    if (mark == null) return;
    end(entity, mark);
    if (kind.shown) sync(entity);
  }

  /**
   * Clear the harmful marks: corrosion, searing, fear, burns and exposure.
   */
  public static void shakeOff(LivingEntity entity) {
    // Each clear syncs separately when its kind is shown and present.
    for (Kind kind : new Kind[] {
      Kind.CORRODING, Kind.SEARING, Kind.AFRAID, Kind.SCORCHED, Kind.KINDLED, Kind.EXPOSED
    }) clear(entity, kind);
  }

  /** Send the body's marks to clients; server side only. */
  private static void sync(LivingEntity entity) {
    if (!entity.level().isClientSide) entity.syncData(GLAttachments.MARKS);
  }

  /** Apply the kind's attribute modifiers for this mark. A modifier already at the right amount is
   *  left untouched. */
  private static void bend(LivingEntity entity, Mark mark) {
    for (Bend b : mark.kind().bends) {
      AttributeInstance instance = entity.getAttribute(b.attribute());
      if (instance == null) continue;

      double amount = b.scaled() ? b.amount() * mark.amount() : b.amount();
      AttributeModifier cur = instance.getModifier(b.id());
      // Skipping an unchanged modifier avoids removing and re-adding it every second. Only a
      // change of amount, such as a renewed Enraged, swaps it.
      if (cur == null || cur.amount() != amount) {
        instance.removeModifier(b.id());
        instance.addTransientModifier(new AttributeModifier(b.id(), amount, b.operation()));
      }
    }
  }

  /** Kinds that end once their giver's ring is off or no longer carries a band of the mark's color. */
  private static final Set<Kind> NEEDS_LIT_RING = EnumSet.of(
    Kind.SHIELD, Kind.VANISHED, Kind.RAPTURE, Kind.MENDING,
    Kind.ENRAGED, Kind.LUCKY, Kind.CHERISHED);

  /**
   * Whether the giver is online wearing a powered ring with a band whose hard light matches the
   * mark's color. A mark without a giver always counts as lit.
   */
  private static boolean isGiverStillLit(ServerLevel level, Mark mark) {
    if (mark.from() == null) return true;
    ServerPlayer giver = level.getServer().getPlayerList().getPlayer(mark.from());
    RingState ring = giver != null ? RingService.worn(giver) : null;
    if (ring == null || !ring.power().isOn()) return false;
    for (Spectrum band : LightPowers.bands(ring)) {
      // The mark's tint must equal a band's hard light exactly. Marks given by rings are expected
      // to carry that colour.
      if (band.hardLight() == mark.rgb()) return true;
    }
    return false;
  }

  /** What removing the mark undoes. Health stays; invisibility, freezes, pauses and oaths lift. */
  private static void end(LivingEntity entity, Mark mark) {
    // A mark's grip ends with it: without the removal, the bent stats persist
    // forever — Rapture's speed, Afraid's weakened attack.
    for (Bend b : mark.kind().bends) {
      AttributeInstance instance = entity.getAttribute(b.attribute());
      if (instance != null) instance.removeModifier(b.id());
    }
    switch (mark.kind()) {
      case CRYSTAL -> { if (entity instanceof Mob m) LightPowers.release(m); }   // the freeze ends, and the body moves again
      case VANISHED -> entity.setInvisible(entity.hasEffect(MobEffects.INVISIBILITY));   // a potion keeps it invisible
      case SWORN    -> Sworn.released(entity);
      case PAUSED   -> { if (entity instanceof Mob m) LightPowers.unpause(m); }
      default       -> {}
    }
  }

  // ── server-side session ─────────────────────────────────────────────────

  /**
   * The mark sweep, server side every tick: remove what has expired or lost its giver's light,
   * refresh the attribute bends, and run each kind's effect.
   */
  @SubscribeEvent
  static void onTick(EntityTickEvent.Post event) {
    if (!(event.getEntity() instanceof LivingEntity entity) || !(entity.level() instanceof ServerLevel level)) return;
    Marks marks = entity.getExistingDataOrNull(GLAttachments.MARKS);      // creates nothing for unmarked bodies
    if (marks == null || marks.isEmpty()) return;
    long now = level.getGameTime();
    boolean changed = false;            // sync only when a mark was removed

    // The copy lets the loop remove marks, including Vanished from the Exposed case. EnumMap
    // iterates in ordinal order, so Vanished is visited before Exposed in the same tick, and
    // Exposed always has the last word on invisibility.
    for (Mark mark : List.copyOf(marks.marks.values())) {
      // Burns outlive the body, so death handling can still see them; other marks end with it.
      boolean afterlife = mark.kind() == Kind.SCORCHED || mark.kind() == Kind.KINDLED;
      // Burns are kept on a dead body so that onDeath can still find them through has().
      if (now >= mark.until() || (!entity.isAlive() && !afterlife)) {
        marks.marks.remove(mark.kind());
        end(entity, mark);
        // Only shown kinds need a sync. Hidden kinds never reached the client.
        changed |= mark.kind().shown;
        continue;
      }
      // A dead body's remaining burns do nothing further.
      if (!entity.isAlive()) continue;
      // The giver is looked up every tick. A giver who logs off, powers down, or drops the band
      // ends these marks within one tick.
      if (NEEDS_LIT_RING.contains(mark.kind()) && !isGiverStillLit(level, mark)) {
        marks.marks.remove(mark.kind());
        end(entity, mark);                         // clear-bends like any other removal
        changed |= mark.kind().shown;
        continue;
      }
      // Effects are staggered within each second. Bends refresh at step 0 and heal or damage lands
      // at step 10. A mark started at 1000 heals at 1010, 1030, 1050 and so on.
      long step = now - mark.start();

      // Reapply the bends once a second; unchanged modifiers are left alone.
      if (step % 20 == 0) bend(entity, mark);
      switch (mark.kind()) {
        case MENDING -> {                                              // heals once a second
          if (step % 20 == 10) entity.heal(mark.amount());
        }
        case AFRAID -> {
          if (entity instanceof Mob mob) flee(level, mob, mark, step);
        }
        case CORRODING -> {
          // With no loaded giver, the damage source carries no attacker.
          if (step % 20 == 10) entity.hurt(GLDamageTypes.corrosion(level, by(level, mark)), mark.amount());
        }
        case SEARING -> {
          if (step % 20 == 10) entity.hurt(GLDamageTypes.searing(level, by(level, mark)), mark.amount());
        }
        case CRYSTAL, PAUSED -> {
          entity.setDeltaMovement(Vec3.ZERO);      // released by end()
          // No-AI stays set until end() releases it when the mark goes.
          if (entity instanceof Mob m && !m.isNoAi()) m.setNoAi(true);
        }
        case VANISHED -> {
          if (!entity.isInvisible()) entity.setInvisible(true);
        }
        case SCORCHED, KINDLED -> {
          // water, rain, bubbles and powder snow put the burn out
          if (entity.isInWaterRainOrBubble() || entity.isInPowderSnow) {
            marks.marks.remove(mark.kind());
            end(entity, mark);
            changed = true;
            continue;
          }
          // Kindled leaves the damage to lava while the body is in it
          if (step % 20 == 10 && (mark.kind() == Kind.SCORCHED || !entity.isInLava()))
            entity.hurt(mark.kind() == Kind.SCORCHED
              ? GLDamageTypes.thruster(level) : level.damageSources().onFire(), mark.amount());
        }
        case SWORN -> {
          if (entity instanceof Mob mob) Sworn.tick(level, mob, mark, step);
        }
        case EXPOSED -> {
          // exposure strips any vanish on the body
          if (marks.marks.remove(Kind.VANISHED) != null) changed = true;
          if (entity.isInvisible()) entity.setInvisible(false);
        }
        default -> {                                                   // passive kinds need no per-tick effect
        }
      }
    }
    if (changed) sync(entity);
  }

  // ── player reacting ──────────────────────────────────────────────────────────

  /**
   * Exposed: incoming damage is multiplied by the mark's amount. Damage that bypasses
   * invulnerability is left alone.
   */
  @SubscribeEvent
  static void onExposed(LivingIncomingDamageEvent event) {
    LivingEntity entity = event.getEntity();
    if (entity.level().isClientSide || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
    Mark exposed = get(entity, Kind.EXPOSED);
    // The product is clamped so a large multiplier cannot turn damage into infinity. With an
    // amount of 1.5, a 4-point hit becomes 6. Incoming damage fires before LivingDamageEvent.Pre,
    // so exposure is applied before any shield soaks.
    if (exposed != null && exposed.amount() > 0) event.setAmount(Math.min(Float.MAX_VALUE, event.getAmount() * exposed.amount()));
  }

  /** Bodies {@link #onDeath} set alight, so {@link #onDrops} can put them out again. */
  private static final Set<LivingEntity> COOKING = Collections.newSetFromMap(new WeakHashMap<>());

  /**
   * A body that dies to thruster damage, under a Scorched or Kindled mark, or in construct fire, but
   * is not itself on fire, is set alight for its drops. Lowest priority, so other handlers have
   * already had their say; client bodies are never touched.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  static void onDeath(LivingDeathEvent event) {
    LivingEntity entity = event.getEntity();
    // A body already burning makes its own burning drops, and the extra lighting is skipped.
    if (entity.level().isClientSide || entity.getRemainingFireTicks() > 0) return;
    DamageSource source = event.getSource();
    // Burn marks are still live here because onTick keeps them on dead bodies.
    boolean lit = source.is(GLDamageTypes.THRUSTER) || has(entity, Kind.SCORCHED) || has(entity, Kind.KINDLED);
    // Fire damage with no direct entity, while the body is in a construct's fire.
    boolean construct = source.is(DamageTypeTags.IS_FIRE)
      && source.getDirectEntity() == null
      && SableConstructs.findFire(entity) != null;
    if (!lit && !construct) return;
    // One tick of fire is enough for the body to count as burning while its drops are made.
    entity.setRemainingFireTicks(1);
    COOKING.add(entity);
  }

  /** Puts out the fire {@link #onDeath} lit, once the drops are made. */
  @SubscribeEvent
  static void onDrops(LivingDropsEvent event) {
    // The remove() succeeds only for bodies onDeath lit, so ordinary burning deaths keep their
    // fire.
    if (COOKING.remove(event.getEntity())) event.getEntity().setRemainingFireTicks(0);
  }

  /** How long a kindle lasts for the fire block it was caught in: lava, then fire, then anything else. */
  static int kindledTicks(BlockState fire) {
    // Lava gives 300 ticks, fire-tagged blocks 160, and any other construct fire 60.
    return SableConstructs.isLava(fire) ? 300 : fire.is(BlockTags.FIRE) ? 160 : 60;
  }

  /**
   * Block fire damage (fire, no direct entity, not thruster or on-fire damage) turns into a Kindled
   * mark. A player spared by the construct's owner rule takes no damage at all.
   */
  @SubscribeEvent
  static void onBurned(LivingIncomingDamageEvent event) {
    LivingEntity entity = event.getEntity();
    // Zero or negative damage never kindles.
    if (entity.level().isClientSide || event.getAmount() <= 0) return;
    DamageSource source = event.getSource();
    if (!source.is(DamageTypeTags.IS_FIRE) || source.getDirectEntity() != null) return;
    if (source.is(GLDamageTypes.THRUSTER)) return;
    if (source.is(DamageTypes.ON_FIRE)) {
      // Burning ticks are the ordinary fire's own damage.
      return;
    }
    SableConstructs.Fire fire = entity instanceof Player ? SableConstructs.findFire(entity) : null;
    // Cancelling drops the hit entirely, so a spared player neither takes damage nor gets kindled.
    if (fire != null && isSpared((Player) entity, fire.construct().owner())) {
      event.setCanceled(true);
      return;
    }
    kindle(entity);
  }

  /** Whether a construct's fire spares this player: anyone but the owner, while construct PvP is off. */
  public static boolean isSpared(Player player, UUID owner) {
    return !player.getUUID().equals(owner) && !GLConfig.SERVER.world().pvpConstructs();
  }

  /** Per body, the game times its current stay in fire began and was last seen. */
  private static final Map<LivingEntity, long[]> IN_FIRE = new WeakHashMap<>();

  /**
   * Kindle the body from the construct fire it stands in, if the config allows it. Bodies already
   * burning or scorched, spared players, and players who haven't stood in fire long enough are
   * skipped; an existing Kindled mark is only renewed when the new one lasts noticeably longer.
   */
  public static void kindle(LivingEntity entity) {
    if (!(entity.level() instanceof ServerLevel level) || entity.isDeadOrDying()) return;
    if (entity.getRemainingFireTicks() > 0 || has(entity, Kind.SCORCHED)) return;
    if (!GLConfig.SERVER.constructs().fireSetsAlight()) return;
    SableConstructs.Fire fire = SableConstructs.findFire(entity);
    if (fire == null) return;
    if (entity instanceof Player possible && isSpared(possible, fire.construct().owner())) return;
    if (!caught(entity, fire.block(), level.getGameTime())) return;
    // The base duration is scaled by the body's burning-time attribute and rounded up. A fire
    // block at 0.5 gives 80 ticks. An attribute of 0 gives 0, which is then skipped.
    int ticks = Mth.ceil(kindledTicks(fire.block()) * entity.getAttributeValue(Attributes.BURNING_TIME));
    if (ticks <= 0) return;                              // the body is fireproof
    // Renew only when the new burn outlasts the current one by more than ten ticks.
    Mark current = get(entity, Kind.KINDLED);
    // With now 1000 and ticks 160, the new burn ends at 1160. A current end of 1155 is kept,
    // because 1155 >= 1150. A current end of 1100 is replaced.
    if (current != null && current.until() >= level.getGameTime() + ticks - 10) return;
    ServerPlayer bearer = level.getServer().getPlayerList().getPlayer(fire.construct().owner());   // null if the owner is offline
    int rgb = fire.construct().band().hardLight();
    // An offline owner yields a mark with no giver. Kindled is not tied to a lit ring, so it still
    // burns.
    put(entity, Kind.KINDLED, ticks, GLConfig.SERVER.constructs().fireDamage(), rgb, bearer);
  }

  /**
   * Whether the body has stood in fire long enough to kindle. Only players in a fire block need
   * about a second of unbroken contact; everything else catches at once.
   */
  private static boolean caught(LivingEntity entity, BlockState fire, long now) {
    if (!(entity instanceof Player) || !fire.is(BlockTags.FIRE)) return true;
    long[] presence = IN_FIRE.computeIfAbsent(entity, body -> new long[] { now, now });
    // A gap of more than 20 ticks since the last sighting starts the count over. Shorter gaps keep
    // the stay going.
    if (now - presence[1] > 20) presence[0] = now;       // a break in contact, or the first touch
    presence[1] = now;
    // The first touch records now twice. Returning true at now - start >= 19 means twenty
    // consecutive ticks, the touch tick included.
    return now - presence[0] >= 19;
  }

  /** The mark's giver, if loaded in this level. */
  @Nullable
  private static Entity by(ServerLevel level, Mark mark) {
    return mark.from() != null ? level.getEntity(mark.from()) : null;   // null if not loaded
  }

  /** Afraid on a mob: drop the giver as a target, and run away from it once a second. */
  private static void flee(ServerLevel level, Mob mob, Mark mark, long step) {
    Entity from = by(level, mark);
    if (from == null) return;
    // Every five ticks, a mob that turned back on its giver loses that target again, in both its
    // target field and its brain memory.
    if (step % 5 == 0 && mob.getTarget() == from) {
      mob.setTarget(null);
      mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
    }
    if (step % 20 == 0 && mob instanceof PathfinderMob runner) {
      // The mob looks for a spot up to 16 blocks away horizontally and 7 vertically, away from the
      // giver, and runs there at 1.4 speed.
      Vec3 away = DefaultRandomPos.getPosAway(runner, 16, 7, from.position());
      if (away != null) runner.getNavigation().moveTo(away.x, away.y, away.z, 1.4);
    }
  }

  // ── shield soaking ────────────────────────────────
  /**
   * Absorb damage with the shield mark: each point of damage taken costs {@code wear} of the
   * shield's amount, never more than it holds. Returns the damage left over. A shield left at or
   * below 0.01 shatters; otherwise it keeps the remainder and shows where it was struck.
   */
  public static float soak(LivingEntity entity, float damage, float wear, @Nullable Vec3 at) {
    Mark shield = get(entity, Kind.SHIELD);
    if (shield == null || damage <= 0 || !(entity.level() instanceof ServerLevel level)) return damage;
    // Each point of damage costs wear of the shield, so the shield can absorb at most amount /
    // wear damage. With amount 6 and wear 0.5, a 10-point hit is fully absorbed and leaves 1. A
    // 20-point hit is capped at 12 absorbed, leaves 0 and passes 8 through.
    float gnawed = Math.min(damage, shield.amount() / wear);
    float left = shield.amount() - gnawed * wear;

    // The attachment exists here, since a live shield was found on it.
    Marks marks = entity.getData(GLAttachments.MARKS);
    // the middle of the body, for effects without a hit point
    Vec3 here = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
    // The threshold stops a shield from lingering as a tiny leftover sliver after float rounding.
    if (left <= 0.01f) {
      marks.marks.remove(Kind.SHIELD);
      LightFx.send(level, LightFx.Kind.SHATTER, here, Vec3.ZERO, shield.rgb(), entity.getBbHeight() * 0.7f, false);
    } else {                 // still standing
      marks.marks.put(Kind.SHIELD, shield.withAmount(left));
      LightFx.send(level, LightFx.Kind.SHIELD_STRUCK, at != null ? at : here, Vec3.ZERO, shield.rgb(), at != null ? 0.6f : entity.getBbHeight() * 0.7f, false);
    }
    // Every soak changes or removes the shield, so a sync is always sent.
    sync(entity);
    // The caller receives the part the shield could not take: 0 when fully absorbed, otherwise
    // damage minus what was absorbed.
    return damage - gnawed;
  }

  /**
   * Let the shield soak incoming damage at the rate {@link ShieldClash#wear} gives for its source,
   * and shove back when it absorbed any.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  static void onDamage(LivingDamageEvent.Pre event) {
    LivingEntity entity = event.getEntity();
    // Without a live shield, or with no damage, the event is left unchanged.
    if (entity.level().isClientSide || get(entity, Kind.SHIELD) == null || event.getNewDamage() <= 0) return;

    float was = event.getNewDamage();
    float left = soak(entity, was, ShieldClash.wear(event.getSource()), null);
    event.setNewDamage(left);
    // The shove happens only when the shield actually took part of the hit.
    if (left < was) ShieldClash.shove(entity, event.getSource());
  }
}
